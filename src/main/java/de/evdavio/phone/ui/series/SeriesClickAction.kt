/*
 * Decides what tapping a series tile does. For a recent entry it launches a coroutine that loads
 * the last watch record and its episode, then opens the player on that episode. Otherwise it
 * passes the series id to onSeriesClick.
 */
package de.evdavio.phone.ui.series

import android.content.Context

import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.player.PlayerActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesClickAction(
    private val isRecent: Boolean,
    private val scope: CoroutineScope,
    private val onSeriesClick: (Long) -> Unit,
    private val series: SeriesItem,
    private val container: AppContainer,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        if (isRecent) {
            // Resume the last watched episode; fall back to the series page if there is none.
            scope.launch {
                val last = container.repository.lastWatchForSeries(series.id)
                // The episode is fetched only when a record exists, so a missing record and a
                // missing episode both reach the fallback.
                val episode = last?.let { container.repository.getEpisode(it.itemId) }
                if (last != null && episode != null) {
                    // A completed episode restarts at 0; otherwise seconds become milliseconds, so
                    // progressSec 95 gives startAtMs 95000.
                    val startMs = if (last.completed) 0L else last.progressSec * 1000L
                    PlayerActivity.start(
                        ctx,
                        episode.streamUrl,
                        "${series.name} – S${episode.season}E${episode.episode}: ${episode.title}",
                        false,
                        watchType = WatchType.EPISODE,
                        itemId = episode.id,
                        seriesId = series.id,
                        startAtMs = startMs
                    )
                } else {
                    onSeriesClick(series.id)
                }
            }
        } else {
            // Non-recent tiles skip the repository and call the callback synchronously.
            onSeriesClick(series.id)
        }
    }
}
