package de.evdavio.phone.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A channel of a playlist. [streamUrl] is derived at sync time.
 */
@Entity(
    tableName = "channels",
    indices = [Index("playlistId"), Index("category"), Index("epgChannelId")],
)
/**
 * The indices are not unique, so two rows can share a playlistId and externalId; only id is a key.
 */
data class ChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val externalId: String,        // provider stream id
    val name: String,
    val category: String?,
    val logoUrl: String?,
    val streamUrl: String,         // derived at sync time
    val epgChannelId: String?,     // EPG link
    val position: Int,             // order within the playlist
)
