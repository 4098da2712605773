package de.evdavio.phone.ui.home

import androidx.compose.runtime.MutableState
import de.evdavio.phone.di.AppContainer
import kotlinx.coroutines.flow.first

/**
 * "Neu laden": aktualisiert Live, VOD und Serien-Index der aktiven Playlist.
 * Das Ergebnis landet in [reloadMsg], danach wird [reloading] zurückgesetzt.
 */
suspend fun reloadPlaylists(container: AppContainer, reloadMsg: MutableState<String>, reloading: MutableState<Boolean>) {
    try {
        val p = container.repository.observePlaylist().first()
        if (p == null) {
            reloadMsg.value = "Keine aktive Playlist."
        } else {
            // The syncs run one after another, so if one throws, the later ones are skipped.
            container.repository.syncLive(p)
            container.repository.syncVod(p)
            container.repository.syncSeriesIndex(p)
            reloadMsg.value = "Aktualisierung abgeschlossen."
        }
    } catch (t: Throwable) {
        reloadMsg.value = "Fehler: ${t.message}"
    } finally {
        // This runs on every path, including no playlist and errors, so reloading never stays
        // true.
        reloading.value = false
    }
}
