/*
 * Room data access for the watch_history table. Entries point at channels, movies or series
 * through type, itemId and seriesId. Queries that pick by recency use watchedAt, newest first.
 * Deletes work by item, by series, by playlist or on the whole table.
 */
package de.evdavio.phone.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WatchDao {
    /**
     * Under REPLACE, an entry that conflicts with a stored key overwrites that row instead of
     * failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: WatchEntity)

    /**
     * progressSec > 0 keeps only entries with progress, most recent first.
     */
    @Query("""
        SELECT * FROM watch_history
        WHERE progressSec > 0 ORDER BY watchedAt DESC LIMIT :limit
    """)
    suspend fun continueWatching(limit: Int): List<WatchEntity>

    /**
     * Returns null when the item has no history. LIMIT 1 keeps the result to a single row.
     */
    @Query("SELECT * FROM watch_history WHERE type = :type AND itemId = :itemId LIMIT 1")
    suspend fun lastFor(type: String, itemId: Long): WatchEntity?

    @Query("SELECT * FROM watch_history WHERE seriesId = :seriesId ORDER BY watchedAt DESC LIMIT 1")
    suspend fun lastForSeries(seriesId: Long): WatchEntity?

    @Query("SELECT * FROM watch_history ORDER BY watchedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<WatchEntity>

    /**
     * Removes the whole history for every playlist.
     */
    @Query("DELETE FROM watch_history")
    suspend fun clear()

    /**
     * Removes every entry tied to this series, whatever its type.
     */
    @Query("DELETE FROM watch_history WHERE seriesId = :seriesId")
    suspend fun deleteAllForSeries(seriesId: Long)

    /**
     * type must use the same strings as the stored entries, such as 'CHANNEL' or 'MOVIE' in
     * deleteByPlaylist.
     */
    @Query("DELETE FROM watch_history WHERE type = :type AND itemId = :itemId")
    suspend fun deleteByTypeAndItem(type: String, itemId: Long)

    /**
     * Finds the playlist's rows through its channels, vod items and series, so it must run before
     * those rows are deleted.
     */
    @Query(
        "DELETE FROM watch_history WHERE" +
            " (type = 'CHANNEL' AND itemId IN (SELECT id FROM channels WHERE playlistId = :playlistId))" +
            " OR (type = 'MOVIE' AND itemId IN (SELECT id FROM vod_items WHERE playlistId = :playlistId))" +
            " OR seriesId IN (SELECT id FROM series WHERE playlistId = :playlistId)",
    )
    suspend fun deleteByPlaylist(playlistId: Long)
}
