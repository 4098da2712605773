/*
 * Room queries over the channels table, nearly all scoped by playlistId, for listing, counting,
 * category lookup and sync bookkeeping. Paging callers pair list with countFiltered and pass the
 * same filter arguments so totals match pages. externalIdMap and deleteByExternalIds let a sync
 * match provider ids to existing rows and remove rows it no longer has.
 */
package de.evdavio.phone.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChannelDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(channels: List<ChannelEntity>)

    @Query("DELETE FROM channels WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: Long)

    /**
     * Paged, filtered channel listing. [category] null = all categories.
     * The search and adult filters are applied here in SQL, which keeps pagination precise.
     */
    @Query(
        "SELECT * FROM channels WHERE playlistId = :playlistId" +
            " AND (:category IS NULL OR category = :category)" +
            " AND (:query = '' OR name LIKE '%' || :query || '%')" +
            " AND (:excludeAdult = 0 OR (category IS NULL OR category NOT LIKE '%For Adults%'))" +
            " ORDER BY (CASE WHEN :pushAdultLast = 1 AND category LIKE '%For Adults%' THEN 1 ELSE 0 END), position ASC" +
            " LIMIT :limit OFFSET :offset",
    )
    /**
     * An empty query turns off the name filter. A null category never matches the adult LIKE, so
     * uncategorised rows pass excludeAdult and sort as non-adult. With pushAdultLast, adult rows
     * get sort key 1 and follow all others, and each group is ordered by position. Example: limit
     * 50 and offset 100 return the third page.
     */
    suspend fun list(
        playlistId: Long,
        category: String?,
        query: String,
        excludeAdult: Boolean,
        pushAdultLast: Boolean,
        limit: Int,
        offset: Int,
    ): List<ChannelEntity>

    /**
     * Uses the same WHERE clause as list, without ordering or paging; change both together or page
     * counts drift from page contents.
     */
    @Query(
        "SELECT COUNT(*) FROM channels WHERE playlistId = :playlistId" +
            " AND (:category IS NULL OR category = :category)" +
            " AND (:query = '' OR name LIKE '%' || :query || '%')" +
            " AND (:excludeAdult = 0 OR (category IS NULL OR category NOT LIKE '%For Adults%'))",
    )
    suspend fun countFiltered(playlistId: Long, category: String?, query: String, excludeAdult: Boolean): Int

    /** Distinct categories in catalog order. */
    @Query(
        "SELECT category FROM channels WHERE playlistId = :playlistId " +
            "AND category IS NOT NULL AND category != '' GROUP BY category ORDER BY MIN(position) ASC",
    )
    /**
     * Null and empty categories are dropped, and each category is placed by its lowest position,
     * so one first seen at position 3 comes before one first seen at 10.
     */
    suspend fun categories(playlistId: Long): List<String?>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun get(id: Long): ChannelEntity?

    /** Rows for the given ids in one query. */
    @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND id IN (:ids)")
    suspend fun listByIds(playlistId: Long, ids: List<Long>): List<ChannelEntity>

    @Query("SELECT COUNT(*) FROM channels WHERE playlistId = :playlistId")
    suspend fun countAll(playlistId: Long): Int

    /**
     * Clears the channels of every playlist, not just one.
     */
    @Query("DELETE FROM channels")
    suspend fun deleteAll()

    /** externalId -> row id for the whole playlist. */
    @Query("SELECT externalId, id FROM channels WHERE playlistId = :playlistId")
    suspend fun externalIdMap(playlistId: Long): List<ExternalIdRow>

    @Query("DELETE FROM channels WHERE playlistId = :playlistId AND externalId IN (:externalIds)")
    suspend fun deleteByExternalIds(playlistId: Long, externalIds: List<String>)
}
