package de.evdavio.phone.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Stored type strings; they match the model's FavoriteType names that Mapper reads back. */
object FavoriteType {
    const val CHANNEL = "CHANNEL"
    const val VOD = "MOVIE"
    const val SERIES = "SERIES"
}

/**
 * A favorite, polymorphic on [type]: [FavoriteType.CHANNEL], [FavoriteType.VOD] or
 * [FavoriteType.SERIES]. [itemId] is the id in the matching table. Unique on (type, itemId).
 */
@Entity(
    tableName = "favorites",
    indices = [
        Index(value = ["type", "itemId"], unique = true),
    ],
)
/**
 * itemId has no foreign key, so deleting an item leaves its favorite behind unless the favorite is
 * removed first.
 */
data class FavoriteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,              // FavoriteType
    val itemId: Long,              // id in the matching table (channels / vod / series)
    val createdAt: Long = System.currentTimeMillis(),
)
