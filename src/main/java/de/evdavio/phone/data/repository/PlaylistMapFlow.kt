package de.evdavio.phone.data.repository

import de.evdavio.phone.data.db.PlaylistEntity
import de.evdavio.phone.data.model.Playlist

/** Maps a Flow of playlist entities to a Flow of domain playlists. */
internal class PlaylistMapFlow(
    private val flow: kotlinx.coroutines.flow.Flow<List<PlaylistEntity>>,
) : kotlinx.coroutines.flow.Flow<List<Playlist>> {
    /**
     * Each collect starts a new upstream collection and maps every list it emits.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Playlist>>) {
        flow.collect(PlaylistMapCollector(collector))
    }
}
