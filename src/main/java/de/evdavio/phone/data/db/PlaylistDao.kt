/*
 * Room access to the playlists table. Suspend calls do one-shot reads and writes, while the Flow
 * queries re-emit whenever the table changes, so callers can observe all playlists, one playlist
 * or the lowest-id playlist.
 */
package de.evdavio.phone.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    /** Insert or replace; returns the row id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(playlist: PlaylistEntity): Long

    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getById(id: Long): PlaylistEntity?

    @Query("SELECT * FROM playlists ORDER BY id")
    suspend fun listAll(): List<PlaylistEntity>

    @Query("DELETE FROM playlists")
    suspend fun deleteAll()

    @Query("DELETE FROM playlists WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Updates only lastSyncAt; an unknown id changes nothing.
     */
    @Query("UPDATE playlists SET lastSyncAt = :ts WHERE id = :id")
    suspend fun touchSync(id: Long, ts: Long)

    @Query("SELECT * FROM playlists LIMIT 1")
    suspend fun getFirst(): PlaylistEntity?

    @Query("SELECT * FROM playlists ORDER BY id")
    fun observeAll(): Flow<List<PlaylistEntity>>

    /**
     * Emits null while the row is missing or after it is deleted.
     */
    @Query("SELECT * FROM playlists WHERE id = :id")
    fun observeById(id: Long): Flow<PlaylistEntity?>

    @Query("SELECT * FROM playlists ORDER BY id LIMIT 1")
    fun observeFirst(): Flow<PlaylistEntity?>
}
