/*
 * Checks the Room DAOs directly against the container's database: listing order, paging, category
 * and text filters, and the adult rules for channels, VOD and series, plus favorites and watch
 * history. Each test creates two playlists and expects rows of the second never to leak into the
 * first's results, and expects per-playlist deletes to leave the second's rows intact. Small
 * builders fill only the columns the queries use.
 */
package de.evdavio.phone.data

import de.evdavio.phone.TestSupport
import de.evdavio.phone.data.db.ChannelEntity
import de.evdavio.phone.data.db.EpisodeEntity
import de.evdavio.phone.data.db.FavoriteEntity
import de.evdavio.phone.data.db.PlaylistEntity
import de.evdavio.phone.data.db.SeriesEntity
import de.evdavio.phone.data.db.VodItemEntity
import de.evdavio.phone.data.db.WatchEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val db get() = TestSupport.container.database

    /**
     * Only the DataStore is emptied here; each test still creates its own two playlists and looks
     * up rows through those ids.
     */
    @Before fun setUp() = TestSupport.clearSettings()

    /**
     * Returns the new row's id, which the builders below use as the playlist column.
     */
    private suspend fun playlist(name: String) = db.playlistDao().upsert(
        PlaylistEntity(name = name, xtreamUrl = "http://x", xtreamUsername = "u", xtreamPassword = "p", expiresAt = null, lastSyncAt = null))

    /**
     * The third value joins playlist id and name so it differs between playlists that share a
     * name; id stays 0 unless a test needs fixed ids to build overlapping references.
     */
    private fun ch(p: Long, name: String, cat: String?, pos: Int, id: Long = 0) =
        ChannelEntity(id, p, "$p-$name", name, cat, null, "s", null, pos)
    private fun vod(p: Long, name: String, cat: String?, id: Long = 0) =
        VodItemEntity(id, p, "$p-$name", name, cat, null, "s", null, null, null)
    private fun ser(p: Long, name: String, cat: String?, id: Long = 0) =
        SeriesEntity(id, p, "$p-$name", name, cat, null, null, null, null)

    @Test fun channelListingFiltersPagesAndCategories() = runBlocking<Unit> {
        val dao = db.channelDao()
        val p = playlist("A")
        val q = playlist("B")
        dao.upsertAll(listOf(ch(p, "Leer", "", 5), ch(p, "Ohne", null, 4), ch(p, "Sport Zwei", "Sport", 3),
            ch(p, "News Eins", "News", 2), ch(p, "Nacht Eins", "For Adults", 1), ch(p, "Sport Eins", "Sport", 0),
            ch(q, "Sport Fremd", "Sport", 0)))
        // Flags mean category, search text, exclude adult rows and push adult rows to the end;
        // limit and offset page the result.
        fun names(cat: String?, query: String, exclude: Boolean, push: Boolean, limit: Int = 50, offset: Int = 0) =
            runBlocking { dao.list(p, cat, query, exclude, push, limit, offset).map { it.name } }

        // Without push the order follows the position column (0 to 5), and the other playlist's
        // "Sport Fremd" never appears.
        assertEquals(listOf("Sport Eins", "Nacht Eins", "News Eins", "Sport Zwei", "Ohne", "Leer"), names(null, "", false, false))
        val pushed = listOf("Sport Eins", "News Eins", "Sport Zwei", "Ohne", "Leer", "Nacht Eins")
        // With push on, the "For Adults" row moves from position 1 to the end while the others
        // keep their position order.
        assertEquals(pushed, names(null, "", false, true))
        assertEquals(6, dao.countFiltered(p, null, "", false))
        // Offsets 0 and 4 with limit 4 give 4 + 2 rows; joined, they must equal the pushed order,
        // so paging applies after the push.
        assertEquals(pushed, (0 until 6 step 4).flatMap { names(null, "", false, true, 4, it) })
        // Excluding drops the adult row; the rest keep position order, which equals the pushed
        // list minus that name.
        assertEquals(pushed - "Nacht Eins", names(null, "", true, false))
        assertEquals(5, dao.countFiltered(p, null, "", true))
        assertEquals(listOf("Sport Eins", "Sport Zwei"), names("Sport", "", true, true))
        assertEquals(2, dao.countFiltered(p, "Sport", "", true))
        // Lower-case "zwei" finds "Sport Zwei", so the search ignores case.
        assertEquals(listOf("Sport Zwei"), names("Sport", "zwei", false, false))
        assertEquals(1, dao.countFiltered(p, "Sport", "zwei", false))
        // Null and empty categories are left out, and the order matches each category's lowest
        // position in this data: Sport 0, For Adults 1, News 2.
        assertEquals(listOf("Sport", "For Adults", "News"), dao.categories(p))
    }

    @Test fun vodAndSeriesListingFollowTheAdultRules() = runBlocking<Unit> {
        val p = playlist("A")
        val q = playlist("B")
        val rows = listOf("Xray" to "Action", "Abend" to "For Adults", "Bravo" to "Drama", "Charlie" to null, "Alpha" to "Action")
        db.vodDao().upsertAll(rows.map { vod(p, it.first, it.second) } + vod(q, "Alpha", "Action"))
        db.seriesDao().upsertAll(rows.map { ser(p, it.first, it.second) } + ser(q, "Alpha", "Action"))
        // Each pair holds a listing and a count function with the same parameters, so the loop
        // runs identical assertions for VOD and series.
        val kinds = listOf(
            Pair({ c: String?, s: String, e: Boolean, push: Boolean, l: Int, o: Int -> runBlocking { db.vodDao().list(p, c, s, e, push, l, o).map { it.name } } },
                { c: String?, s: String, e: Boolean -> runBlocking { db.vodDao().countFiltered(p, c, s, e) } }),
            Pair({ c: String?, s: String, e: Boolean, push: Boolean, l: Int, o: Int -> runBlocking { db.seriesDao().list(p, c, s, e, push, l, o).map { it.name } } },
                { c: String?, s: String, e: Boolean -> runBlocking { db.seriesDao().countFiltered(p, c, s, e) } }),
        )
        for ((list, count) in kinds) {
            // Unlike channels, these rows have no position, and the expected order is by name.
            assertEquals(listOf("Abend", "Alpha", "Bravo", "Charlie", "Xray"), list(null, "", false, false, 50, 0))
            val pushed = listOf("Alpha", "Bravo", "Charlie", "Xray", "Abend")
            // Pages of 2 at offsets 0, 2 and 4 must rebuild the pushed list of 5, with "Abend"
            // last.
            assertEquals(pushed, (0 until 5 step 2).flatMap { list(null, "", false, true, 2, it) })
            assertEquals(5, count(null, "", false))
            assertEquals(pushed - "Abend", list(null, "", true, false, 50, 0))
            assertEquals(4, count(null, "", true))
            // "RAY" matches "Xray" but not "Alpha", both in Action, again ignoring case.
            assertEquals(listOf("Xray"), list("Action", "RAY", true, false, 50, 0))
            assertEquals(1, count("Action", "RAY", true))
        }
    }

    @Test fun favoritesDedupeAndDeletePerPlaylist() = runBlocking<Unit> {
        val dao = db.favoriteDao()
        val p = playlist("A")
        val q = playlist("B")
        // Ids overlap across tables, so only the type tells which playlist an item belongs to.
        db.channelDao().upsertAll(listOf(ch(p, "c1", null, 0, id = 1), ch(q, "c3", null, 0, id = 3)))
        db.vodDao().upsertAll(listOf(vod(p, "v2", null, id = 2), vod(q, "v1", null, id = 1)))
        db.seriesDao().upsertAll(listOf(ser(p, "s3", null, id = 3), ser(q, "s2", null, id = 2)))
        val types = listOf("CHANNEL", "MOVIE", "SERIES")
        // Index modulo 3 cycles the types, so playlist A gets CHANNEL 1, MOVIE 2, SERIES 3 and
        // playlist B gets CHANNEL 3, MOVIE 1, SERIES 2.
        listOf(1L, 2L, 3L, 3L, 1L, 2L).forEachIndexed { i, id -> dao.upsert(FavoriteEntity(type = types[i % 3], itemId = id, createdAt = 100)) }
        dao.upsert(FavoriteEntity(type = "CHANNEL", itemId = 1, createdAt = 200))
        // The second upsert of CHANNEL 1 at 200 leaves a single row still dated 100, so a repeated
        // favorite neither duplicates nor replaces.
        assertEquals(listOf(1L to 100L), dao.byType("CHANNEL").filter { it.itemId == 1L }.map { it.itemId to it.createdAt })
        dao.deleteByPlaylist(p)
        // After A's delete, each type keeps only B's id: the same numbers survive under other
        // types because deletion resolves items through each type's own table.
        assertEquals(listOf(listOf(3L), listOf(1L), listOf(2L)), types.map { t -> dao.byType(t).map { it.itemId } })
    }

    @Test fun watchHistoryQueriesAndPlaylistDelete() = runBlocking<Unit> {
        val dao = db.watchDao()
        val p = playlist("A")
        val q = playlist("B")
        db.channelDao().upsertAll(listOf(ch(p, "c1", null, 0, id = 1), ch(q, "c2", null, 0, id = 2)))
        db.vodDao().upsertAll(listOf(vod(p, "v2", null, id = 2), vod(q, "v1", null, id = 1)))
        db.seriesDao().upsertAll(listOf(ser(p, "s1", null, id = 1), ser(q, "s2", null, id = 2)))
        // Episode 10 belongs to series 1 (playlist A) and episode 20 to series 2 (playlist B).
        db.episodeDao().upsertAll(listOf(EpisodeEntity(10, 1, "e10", 1, 1, "t", "s", null, null), EpisodeEntity(20, 2, "e20", 1, 1, "t", "s", null, null)))
        fun w(type: String, item: Long, series: Long?, at: Long, progress: Int) = WatchEntity(0, type, item, series, at, progress, 600, false)
        listOf(w("CHANNEL", 1, null, 100, 0), w("MOVIE", 2, null, 300, 50), w("EPISODE", 10, 1, 200, 30),
            w("CHANNEL", 2, null, 400, 0), w("MOVIE", 1, null, 150, 20), w("EPISODE", 20, 2, 250, 0)).forEach { dao.upsert(it) }
        fun keys(rows: List<WatchEntity>) = rows.map { "${it.type}:${it.itemId}" }

        // Newest watchedAt first: 400, 300, 250, 200, 150, 100.
        assertEquals(listOf("CHANNEL:2", "MOVIE:2", "EPISODE:20", "EPISODE:10", "MOVIE:1", "CHANNEL:1"), keys(dao.recent(10)))
        assertEquals(listOf("CHANNEL:2", "MOVIE:2"), keys(dao.recent(2)))
        assertEquals(50, dao.lastFor("MOVIE", 2)?.progressSec)
        // Id 10 exists only as an episode, so a CHANNEL lookup must not match it.
        assertNull(dao.lastFor("CHANNEL", 10))
        // The expected rows are exactly those with progress above zero, newest first: 300, 200,
        // 150; zero-progress channels and episode 20 are absent.
        assertEquals(listOf("MOVIE:2", "EPISODE:10", "MOVIE:1"), keys(dao.continueWatching(10)))
        dao.deleteByPlaylist(p)
        // A's rows go (channel 1, movie 2, episode 10 of A's series); B's channel 2, episode 20
        // and movie 1 remain in recency order.
        assertEquals(listOf("CHANNEL:2", "EPISODE:20", "MOVIE:1"), keys(dao.recent(10)))
    }
}
