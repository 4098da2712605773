package de.evdavio.phone.data.repository

import de.evdavio.phone.data.db.PlaylistEntity
import de.evdavio.phone.data.model.Playlist

internal class PlaylistMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<Playlist>>,
) : kotlinx.coroutines.flow.FlowCollector<List<PlaylistEntity>> {
    /**
     * Each list is mapped whole and in order; an empty list emits empty.
     */
    override suspend fun emit(value: List<PlaylistEntity>) {
        collector.emit(value.map { it.toDomain() })
    }
}
