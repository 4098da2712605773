/*
 * Plain row holding a season number, an episode number and a row id.
 */
package de.evdavio.phone.data.db

data class SeasonEpisodeRow(
    val season: Int,
    val episode: Int,
    val id: Long,
)
