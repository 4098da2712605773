/*
 * Plain value for one channel of a playlist, with its stream URL and sort position.
 */
package de.evdavio.phone.data.model

data class Channel(
    val id: Long,
    val playlistId: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val logoUrl: String?,
    val streamUrl: String,
    val position: Int
)
