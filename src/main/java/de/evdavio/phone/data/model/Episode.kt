/*
 * Plain value for one series episode, numbered by season and episode; duration may be null.
 */
package de.evdavio.phone.data.model

data class Episode(
    val id: Long,
    val seriesId: Long,
    val externalId: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val streamUrl: String,
    val plot: String?,
    val durationSec: Int?
)
