/*
 * Room row for one watch event, holding playback progress and duration in seconds plus a completed
 * flag.
 */
package de.evdavio.phone.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexes cover type together with watchedAt, and seriesId on its own.
 */
@Entity(
    tableName = "watch_history",
    indices = [Index("type", "watchedAt"), Index("seriesId")]
)
data class WatchEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val itemId: Long,
    val seriesId: Long?,
    val watchedAt: Long,
    val progressSec: Int,
    val durationSec: Int,
    val completed: Boolean
)
