/*
 * Handles a movie tap in one of two ways. For a recent entry, it looks up the last movie watch
 * record in a coroutine and then starts the player. Otherwise, it passes the movie id to the click
 * callback.
 */
package de.evdavio.phone.ui.movies

import android.content.Context
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.player.PlayerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MovieOpenAction(
    private val isRecent: Boolean,
    private val scope: CoroutineScope,
    private val onMovieClick: (Long) -> Unit,
    private val movie: VodItem,
    private val container: AppContainer,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        if (isRecent) {
            scope.launch {
                val last = container.repository.lastWatchFor(WatchType.MOVIE, movie.id)
                // Resume position is the saved progress in seconds times 1000, so 90 s gives 90000
                // ms; a missing or completed record starts at 0.
                PlayerActivity.start(
                    context = ctx,
                    url = movie.streamUrl,
                    title = movie.name,
                    isLive = false,
                    watchType = WatchType.MOVIE,
                    itemId = movie.id,
                    startAtMs = if (last != null && !last.completed) last.progressSec * 1000L else 0L,
                )
            }
        } else onMovieClick(movie.id)
    }
}
