/*
 * Series record tied to a playlist by playlistId; only its descriptive metadata fields are
 * nullable.
 */
package de.evdavio.phone.data.model

data class SeriesItem(
    val id: Long,
    val playlistId: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val posterUrl: String?,
    val rating: Double?,
    val year: Int?,
    val plot: String?,
)
