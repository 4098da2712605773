/*
 * One viewing record tagged with a WatchType, with progress and duration in whole seconds.
 */
package de.evdavio.phone.data.model

data class WatchEntry(
    val id: Long,
    val type: WatchType,
    val itemId: Long,
    val seriesId: Long?,
    val watchedAt: Long,
    val progressSec: Int,
    val durationSec: Int,
    val completed: Boolean,
)
