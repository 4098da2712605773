/*
 * A playlist-linked record like SeriesItem, but it also carries a non-null streamUrl.
 */
package de.evdavio.phone.data.model

data class VodItem(
    val id: Long,
    val playlistId: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val posterUrl: String?,
    val streamUrl: String,
    val rating: Double?,
    val year: Int?,
    val plot: String?,
)
