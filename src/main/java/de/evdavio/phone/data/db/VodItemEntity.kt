/*
 * Room entity for the vod_items table. Unlike a series, it carries a required streamUrl. The
 * unique playlistId and externalId index keeps one row per external id in each playlist.
 */
package de.evdavio.phone.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "vod_items",
    indices = [Index(value = ["playlistId", "externalId"], unique = true)],
)
data class VodItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val externalId: String,
    val name: String,
    val category: String?,
    val posterUrl: String?,
    val streamUrl: String,
    val rating: Double?,
    val year: Int?,
    val plot: String?,
    val createdAt: Long = System.currentTimeMillis(),
)
