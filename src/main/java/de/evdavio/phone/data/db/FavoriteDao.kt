package de.evdavio.phone.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Adding an existing favorite does nothing and keeps its first createdAt. byType has no ORDER BY,
 * so its order is up to SQLite.
 */
@Dao
interface FavoriteDao {
    /** Insert-or-ignore; `UNIQUE(type,itemId)` dedupes. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsert(fav: FavoriteEntity)

    /** Remove the favorite. */
    @Query("DELETE FROM favorites WHERE type = :type AND itemId = :itemId")
    suspend fun delete(type: String, itemId: Long)

    /** True when this item is favorited. */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE type = :type AND itemId = :itemId LIMIT 1)")
    suspend fun isFavorite(type: String, itemId: Long): Boolean

    /** Favorites of a type. No sort column; source is insertion order. */
    @Query("SELECT * FROM favorites WHERE type = :type")
    suspend fun byType(type: String): List<FavoriteEntity>

    /** Clears every favorite. */
    @Query("DELETE FROM favorites")
    suspend fun clear()

    /** Remove every favorite whose item belongs to a playlist. */
    @Query(
        "DELETE FROM favorites WHERE" +
            " (type = '" + FavoriteType.CHANNEL + "' AND itemId IN (SELECT id FROM channels WHERE playlistId = :playlistId))" +
            " OR (type = '" + FavoriteType.VOD + "' AND itemId IN (SELECT id FROM vod_items WHERE playlistId = :playlistId))" +
            " OR (type = '" + FavoriteType.SERIES + "' AND itemId IN (SELECT id FROM series WHERE playlistId = :playlistId))",
    )
    /**
     * Finds items through channels, vod and series, so it must run before those rows of the
     * playlist are deleted.
     */
    suspend fun deleteByPlaylist(playlistId: Long)
}
