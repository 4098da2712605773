/*
 * Room data access for the vod_items table, with the same shape as the series queries. Only get
 * ignores the playlist. list pages through name-sorted results, and countFiltered counts the same
 * filtered set for the total. Sync-style work goes through externalIdMap, upsertAll and
 * deleteByExternalIds, which use the external id.
 */
package de.evdavio.phone.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VodDao {
    /**
     * A conflict on the unique playlistId and externalId index deletes the stored row and inserts
     * this one. An entity with id 0 receives a newly generated id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<VodItemEntity>)

    /**
     * A null category means no category filter, and an empty query skips the name match.
     * excludeAdult removes categories containing "adult" but keeps rows without a category.
     * pushAdultLast moves those categories below the others before sorting by name. For example,
     * limit 50 with offset 0 gives the first page.
     */
    @Query("""
        SELECT * FROM vod_items
        WHERE playlistId = :playlistId
          AND (:category IS NULL OR category = :category)
          AND (:query = '' OR name LIKE '%' || :query || '%')
          AND (:excludeAdult = 0 OR category IS NULL OR category NOT LIKE '%adult%')
        ORDER BY CASE WHEN :pushAdultLast = 1 AND category LIKE '%adult%' THEN 1 ELSE 0 END ASC, name ASC
        LIMIT :limit OFFSET :offset
    """)
    suspend fun list(playlistId: Long, category: String?, query: String, excludeAdult: Boolean, pushAdultLast: Boolean, limit: Int, offset: Int): List<VodItemEntity>

    /**
     * Uses exactly the filters of list, without ordering or paging. Change both queries together
     * so the counts stay consistent with the pages.
     */
    @Query("""
        SELECT COUNT(*) FROM vod_items
        WHERE playlistId = :playlistId
          AND (:category IS NULL OR category = :category)
          AND (:query = '' OR name LIKE '%' || :query || '%')
          AND (:excludeAdult = 0 OR category IS NULL OR category NOT LIKE '%adult%')
    """)
    suspend fun countFiltered(playlistId: Long, category: String?, query: String, excludeAdult: Boolean): Int

    /**
     * Only non-null categories are returned, in ascending order. Items without a category are
     * reached through list with a null category.
     */
    @Query("SELECT DISTINCT category FROM vod_items WHERE playlistId = :playlistId AND category IS NOT NULL ORDER BY category ASC")
    suspend fun categories(playlistId: Long): List<String>

    /**
     * Sorts by createdAt, which is set when the entity is constructed, not when the row is
     * written.
     */
    @Query("SELECT * FROM vod_items WHERE playlistId = :playlistId ORDER BY createdAt DESC LIMIT :limit")
    suspend fun listNew(playlistId: Long, limit: Int): List<VodItemEntity>

    @Query("DELETE FROM vod_items WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: Long)

    @Query("SELECT * FROM vod_items WHERE id = :id")
    suspend fun get(id: Long): VodItemEntity?

    @Query("SELECT externalId, id FROM vod_items WHERE playlistId = :playlistId")
    suspend fun externalIdMap(playlistId: Long): List<ExternalIdRow>

    /**
     * Only rows of this playlist are removed, even when another playlist has the same external id.
     */
    @Query("DELETE FROM vod_items WHERE playlistId = :playlistId AND externalId IN (:externalIds)")
    suspend fun deleteByExternalIds(playlistId: Long, externalIds: List<String>)

    /**
     * Returns only the requested ids that belong to this playlist, in no guaranteed order.
     */
    @Query("SELECT * FROM vod_items WHERE playlistId = :playlistId AND id IN (:ids)")
    suspend fun listByIds(playlistId: Long, ids: List<Long>): List<VodItemEntity>
}
