package de.evdavio.phone.data.repository

import de.evdavio.phone.data.db.PlaylistEntity
import de.evdavio.phone.data.model.Playlist

/**
 * Pure logic: picks the active playlist for a given id. If activeId is null or
 * doesn't match any playlist, falls back to the first one. Returns null if all is empty.
 */
internal fun activePlaylist(activeId: Long?, all: List<PlaylistEntity>): Playlist? =
    ((if (activeId != null) all.firstOrNull { it.id == activeId } else null)
        ?: all.firstOrNull())
        ?.toDomain()
