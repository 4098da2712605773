package de.evdavio.phone.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WatchDao {
    /**
     * REPLACE overwrites an existing entry on a key conflict instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: WatchEntity)

    /**
     * positionMs > 0 keeps only entries with progress, most recent first.
     */
    @Query("""
        SELECT * FROM watch_history
        WHERE positionMs > 0 ORDER BY lastWatchedAt DESC LIMIT :limit
    """)
    suspend fun continueWatching(limit: Int): List<WatchEntity>

    /**
     * Returns null when the item has no history.
     */
    @Query("SELECT * FROM watch_history WHERE type = :type AND itemId = :itemId LIMIT 1")
    suspend fun lastFor(type: String, itemId: Long): WatchEntity?

    @Query("SELECT * FROM watch_history WHERE seriesId = :seriesId ORDER BY lastWatchedAt DESC LIMIT 1")
    suspend fun lastForSeries(seriesId: Long): WatchEntity?

    @Query("SELECT * FROM watch_history ORDER BY lastWatchedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<WatchEntity>

    /**
     * Removes history for every playlist.
     */
    @Query("DELETE FROM watch_history")
    suspend fun clear()

    @Query("DELETE FROM watch_history WHERE seriesId = :seriesId")
    suspend fun deleteAllForSeries(seriesId: Long)

    @Query("DELETE FROM watch_history WHERE type = :type AND itemId = :itemId")
    suspend fun deleteByTypeAndItem(type: String, itemId: Long)

    @Query("DELETE FROM watch_history WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: Long)
}
