/*
 * Carries three counts, for channels, movies and series, compared field by field.
 */
package de.evdavio.phone.data.model

data class PlaylistStats(
    val channels: Int,
    val movies: Int,
    val series: Int,
)
