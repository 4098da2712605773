/*
 * Bundles an episode, its series, a resume position in milliseconds and an optional following
 * episode.
 */
package de.evdavio.phone.ui.series

import de.evdavio.phone.data.model.Episode
import de.evdavio.phone.data.model.SeriesItem

internal data class PendingEpisodePlay(
    val episode: Episode,
    val seriesItem: SeriesItem,
    val resumeMs: Long,
    val nextEp: Episode?,
)
