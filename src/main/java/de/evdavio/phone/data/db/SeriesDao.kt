/*
 * Room data access for the series table. All queries but get are limited to one playlist. list and
 * countFiltered apply the same filters, so a caller can fetch one page with list and get the total
 * number of matches from countFiltered. externalIdMap, upsertAll and deleteByExternalIds work on
 * the external id, so stored rows can be matched, rewritten or removed without knowing their
 * generated ids.
 */
package de.evdavio.phone.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SeriesDao {
    /**
     * Under REPLACE, an item whose playlistId and externalId pair is already stored hits the
     * unique index, so the old row is deleted and the new one inserted. If the entity's id is 0,
     * the new row gets a fresh id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<SeriesEntity>)

    /**
     * A null category means any category, and an empty query means no name filter. excludeAdult
     * keeps rows with a null category and drops those whose category contains "adult".
     * pushAdultLast sorts the adult rows after the rest, then everything by name. With limit 20
     * and offset 40, the query returns the third page.
     */
    @Query("""
        SELECT * FROM series
        WHERE playlistId = :playlistId
          AND (:category IS NULL OR category = :category)
          AND (:query = '' OR name LIKE '%' || :query || '%')
          AND (:excludeAdult = 0 OR category IS NULL OR category NOT LIKE '%adult%')
        ORDER BY CASE WHEN :pushAdultLast = 1 AND category LIKE '%adult%' THEN 1 ELSE 0 END ASC, name ASC
        LIMIT :limit OFFSET :offset
    """)
    suspend fun list(playlistId: Long, category: String?, query: String, excludeAdult: Boolean, pushAdultLast: Boolean, limit: Int, offset: Int): List<SeriesEntity>

    /**
     * Keep this WHERE clause identical to the one in list, or the totals will not match the pages.
     */
    @Query("""
        SELECT COUNT(*) FROM series
        WHERE playlistId = :playlistId
          AND (:category IS NULL OR category = :category)
          AND (:query = '' OR name LIKE '%' || :query || '%')
          AND (:excludeAdult = 0 OR category IS NULL OR category NOT LIKE '%adult%')
    """)
    suspend fun countFiltered(playlistId: Long, category: String?, query: String, excludeAdult: Boolean): Int

    /**
     * Null categories are left out here. Uncategorised series therefore appear in list only when
     * category is passed as null.
     */
    @Query("SELECT DISTINCT category FROM series WHERE playlistId = :playlistId AND category IS NOT NULL ORDER BY category ASC")
    suspend fun categories(playlistId: Long): List<String>

    /**
     * createdAt is taken when the entity is built, so re-upserting a fresh entity moves that
     * series back to the top.
     */
    @Query("SELECT * FROM series WHERE playlistId = :playlistId ORDER BY createdAt DESC LIMIT :limit")
    suspend fun listNew(playlistId: Long, limit: Int): List<SeriesEntity>

    @Query("DELETE FROM series WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: Long)

    @Query("SELECT * FROM series WHERE id = :id")
    suspend fun get(id: Long): SeriesEntity?

    @Query("SELECT externalId, id FROM series WHERE playlistId = :playlistId")
    suspend fun externalIdMap(playlistId: Long): List<ExternalIdRow>

    /**
     * The playlistId condition limits deletion to this playlist. The same external id stored under
     * another playlist stays.
     */
    @Query("DELETE FROM series WHERE playlistId = :playlistId AND externalId IN (:externalIds)")
    suspend fun deleteByExternalIds(playlistId: Long, externalIds: List<String>)

    /**
     * Ids that belong to another playlist are dropped. With no ORDER BY, the rows do not follow
     * the order of the ids.
     */
    @Query("SELECT * FROM series WHERE playlistId = :playlistId AND id IN (:ids)")
    suspend fun listByIds(playlistId: Long, ids: List<Long>): List<SeriesEntity>
}
