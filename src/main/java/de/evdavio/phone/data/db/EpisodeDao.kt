/*
 * Room queries on the episodes table keyed by seriesId, for storing episodes, listing them in
 * season-then-episode order and deleting them.
 */
package de.evdavio.phone.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EpisodeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<EpisodeEntity>)

    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY season, episode")
    suspend fun listForSeries(seriesId: Long): List<EpisodeEntity>

    @Query("SELECT id, season, episode FROM episodes WHERE seriesId = :seriesId")
    suspend fun seasonEpisodeMap(seriesId: Long): List<SeasonEpisodeRow>

    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun get(id: Long): EpisodeEntity?

    @Query("DELETE FROM episodes WHERE seriesId = :seriesId")
    suspend fun deleteAllForSeries(seriesId: Long)

    /**
     * Finds episodes through the series table, so it must run before that playlist's series rows
     * are deleted; otherwise the subquery matches nothing.
     */
    @Query(
        "DELETE FROM episodes WHERE seriesId IN (SELECT id FROM series WHERE playlistId = :playlistId)",
    )
    suspend fun deleteByPlaylist(playlistId: Long)
}
