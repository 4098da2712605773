/*
 * Room entity for the playlists table. An id left at 0 is generated on insert, and createdAt
 * defaults to the moment the object is built.
 */
package de.evdavio.phone.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val xtreamUrl: String,
    val xtreamUsername: String,
    val xtreamPassword: String,
    val expiresAt: Long?,
    val lastSyncAt: Long?,
    val createdAt: Long = System.currentTimeMillis(),
)
