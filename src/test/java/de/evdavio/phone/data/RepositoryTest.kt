/*
 * Drives the repository end to end against an Xtream stub server: login, syncing live, VOD and
 * series into Room, listing, resync, deletion, provider calls for status, episodes and EPG, watch
 * records and timed auto-sync. Most tests call synced, which logs in and runs the three syncs in
 * order before listing. The stub is started per test instance and stopped afterwards, and its
 * catalogue can be edited between syncs to check how resync follows it.
 */
package de.evdavio.phone.data

import de.evdavio.phone.TestSupport
import de.evdavio.phone.data.model.ConnectionStatus
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.PlaylistStats
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.data.repository.toDomain
import de.evdavio.phone.data.settings.AutoSyncMode
import de.evdavio.phone.stubs.XtreamStubServer
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val server = XtreamStubServer().start()
    private val repo get() = TestSupport.container.repository
    private val db get() = TestSupport.container.database
    /**
     * Channel, movie and series counts of the stub's full catalogue after all three syncs.
     */
    private val full = PlaylistStats(8, 8, 4)

    @Before fun setUp() = TestSupport.clearSettings()
    @After fun tearDown() = server.stop()

    private suspend fun synced(name: String = "Test"): Playlist =
        TestSupport.login(server, name).also { repo.syncLive(it); repo.syncVod(it); repo.syncSeriesIndex(it) }

    /**
     * Asks for one row matching q and fails through single() when nothing matches.
     */
    private suspend fun channel(p: Playlist, q: String) = repo.listChannels(p.id, null, q, 0, 1).items.single()
    private suspend fun movie(p: Playlist, q: String) = repo.listVod(p.id, null, q, 0, 1, false, false).items.single()
    private suspend fun series(p: Playlist, q: String) = repo.listSeries(p.id, null, q, 0, 1, false, false).items.single()

    @Test fun loginStoresPlaylistOnlyWhenAccepted() = runBlocking<Unit> {
        // A refused password raises IllegalStateException with the provider message, while an
        // unreachable server raises IOException; neither may store a playlist.
        val wrong = runCatching { repo.login(server.baseUrl, "demo", "falsch", "X") }.exceptionOrNull()
        assertTrue(wrong is IllegalStateException && "Passwort falsch" in wrong.message!!)
        // Started and stopped at once, giving a base URL on which nothing listens.
        val gone = XtreamStubServer().start().apply { stop() }
        val down = runCatching { repo.login(gone.baseUrl, "demo", "demo123", "X") }.exceptionOrNull()
        assertTrue(down is IOException && down.message!!.startsWith("Server nicht erreichbar"))
        assertEquals(emptyList<Any>(), db.playlistDao().listAll())
        assertNull(repo.currentPlaylist())

        // The padded name comes back trimmed, and the login also becomes the active playlist in
        // settings.
        val p = TestSupport.login(server, " Mein Anbieter ")
        assertEquals(listOf(p), db.playlistDao().listAll().map { it.toDomain() })
        assertEquals(p.id, TestSupport.container.settings.activePlaylistId.first())
        assertEquals(Triple("Mein Anbieter", server.baseUrl, 1_830_297_600_000L), Triple(p.name, p.xtreamUrl, p.expiresAt))
    }

    @Test fun syncFillsRoomForListingByCategoryAndSearch() = runBlocking<Unit> {
        val p = synced()
        assertEquals(full, repo.playlistStats(p.id))
        // The three categories come back in this order, adult one last.
        assertEquals(listOf("Nachrichten", "Sport", "For Adults"), repo.listChannelCategories(p.id))
        val sport = repo.listChannels(p.id, "Sport", null, 0, 50)
        assertEquals(listOf("Sport1 HD", "Eurosport 1 HD", "Sky Sport News", "Bundesliga TV"), sport.items.map { it.name })
        assertEquals(4, sport.total)
        // Stream URLs are built from base URL, path kind, user, password and stream id with the
        // extension shown.
        assertEquals("${server.baseUrl}/live/demo/demo123/105.ts", sport.items[1].streamUrl)
        assertEquals("Nachrichten", channel(p, "welt").category)
        val comedies = repo.listVod(p.id, "Komoedie", null, 0, 50, false, false)
        assertEquals(listOf("Das Missverstaendnis", "Die Nachbarn", "Urlaub mit Oma", "Viel Laerm um Kurt"), comedies.items.map { it.name })
        val m = movie(p, "stahl")
        assertEquals(listOf("Action", "${server.baseUrl}/movie/demo/demo123/202.mkv", 2019, 6.8), listOf(m.category, m.streamUrl, m.year, m.rating))
        assertEquals(listOf("Die Kommissarin", "Spurensuche"), repo.listSeries(p.id, "Krimi", null, 0, 50, false, false).items.map { it.name })
        assertEquals("Drama", series(p, "hafen").category)
    }

    @Test fun resyncKeepsRowsFavoritesAndFollowsCatalogue() = runBlocking<Unit> {
        val p = synced()
        // Maps each table's external id to its row id, so before and after can be compared per
        // item.
        suspend fun ids() = listOf(db.channelDao().externalIdMap(p.id), db.vodDao().externalIdMap(p.id), db.seriesDao().externalIdMap(p.id))
            .map { rows -> rows.associate { it.externalId to it.id } }
        val before = ids()
        val kept = db.vodDao().get(before[1].getValue("201"))!!
        repo.toggleFavorite(FavoriteType.MOVIE, kept.id)
        repo.toggleFavorite(FavoriteType.CHANNEL, before[0].getValue("101"))
        server.removeLiveStream(107); server.addLiveStream(109, "Neuer Kanal", "1")
        server.removeVod(203); server.addVod(209, "Neuer Film", "10")
        server.removeSeries(303)
        // Lets the clock move on, so a row recreated during resync would get a different createdAt
        // than the kept one.
        Thread.sleep(5)
        repo.syncLive(p); repo.syncVod(p); repo.syncSeriesIndex(p)

        val after = ids()
        // Removing the dropped id from before and the added id from after must give equal maps:
        // every surviving item keeps its row id, which is why favorites still resolve.
        assertEquals(listOf(before[0] - "107", before[1] - "203", before[2] - "303"), listOf(after[0] - "109", after[1] - "209", after[2]))
        assertTrue("109" in after[0] && "209" in after[1])
        assertEquals(kept.createdAt, db.vodDao().get(kept.id)!!.createdAt)
        assertEquals(listOf("Der letzte Auftrag"), repo.listFavoriteMovies(p.id).map { it.name })
        assertEquals(listOf("Tagesschau 24"), repo.listFavoriteChannels(p.id).map { it.name })
        // The added channel uses category "1" and appears last under Nachrichten.
        assertEquals("Neuer Kanal", repo.listChannels(p.id, "Nachrichten", null, 0, 50).items.last().name)
        assertEquals("Action", movie(p, "Neuer Film").category)
        // One series was removed and none added, so the series count falls from 4 to 3.
        assertEquals(PlaylistStats(8, 8, 3), repo.playlistStats(p.id))
    }

    @Test fun deletePlaylistRemovesOnlyThatPlaylistsData() = runBlocking<Unit> {
        // Both playlists are synced from the same stub, so they hold the same items under
        // different row ids.
        val (a, b) = listOf(synced("A"), synced("B"))
        val marked = listOf(a, b).map { p ->
            val ids = listOf(channel(p, "Tagesschau").id, movie(p, "Auftrag").id, series(p, "Hafen").id)
            val ep = repo.loadEpisodes(series(p, "Hafen")).first()
            FavoriteType.entries.forEachIndexed { i, t -> repo.toggleFavorite(t, ids[i]) }
            repo.recordWatch(WatchEntry(0, WatchType.CHANNEL, ids[0], null, 1_000, 0, 0, false))
            repo.recordWatch(WatchEntry(0, WatchType.MOVIE, ids[1], null, 2_000, 60, 5400, false))
            repo.recordWatch(WatchEntry(0, WatchType.EPISODE, ep.id, ids[2], 3_000, 30, 1500, false))
            // Per playlist: channel, movie and series row ids, then the first episode's id.
            ids + ep.id
        }
        repo.deletePlaylist(a.id)

        // lastSyncAt is cleared because B's stored value can differ from the one captured when
        // synced returned.
        assertEquals(listOf(b), db.playlistDao().listAll().map { it.toDomain().copy(lastSyncAt = null) })
        assertEquals(PlaylistStats(0, 0, 0) to full, repo.playlistStats(a.id) to repo.playlistStats(b.id))
        // A's series no longer has episodes while B's still has all 5.
        assertEquals(0 to 5, repo.listEpisodes(marked[0][2]).size to repo.listEpisodes(marked[1][2]).size)
        val bIds = marked[1]
        assertEquals(bIds.take(3).map { listOf(it) }, FavoriteType.entries.map { t -> db.favoriteDao().byType(t.name).map { it.itemId } })
        // Only B's watch rows remain: the episode row is keyed by the episode id, not the series
        // id.
        assertEquals(setOf("CHANNEL" to bIds[0], "MOVIE" to bIds[1], "EPISODE" to bIds[3]),
            db.watchDao().recent(50).map { it.type to it.itemId }.toSet())
    }

    @Test fun providerCallsForStatusEpisodesAndEpg() = runBlocking<Unit> {
        val p = synced()
        server.activeConnections = 1
        // Reflects the stub's active connection count just set.
        assertEquals(ConnectionStatus(1, 2), repo.connectionStatus())

        val hafen = series(p, "Hafen")
        val first = repo.loadEpisodes(hafen)
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2), first.map { it.season to it.episode })
        assertEquals(listOf("1001", "1002", "1003", "1004", "1005"), first.map { it.externalId })
        assertEquals("${server.baseUrl}/series/demo/demo123/1004.mp4", first[3].streamUrl)
        // A second load returns the same ids, so episode rows are updated, not inserted again.
        assertEquals(first.map { it.id }, repo.loadEpisodes(hafen).map { it.id })

        val epg = repo.shortEpg(channel(p, "Tagesschau"))
        assertEquals(listOf("Tagesschau", "Bericht aus Berlin", "Wetter"), epg.map { it.title })
        assertEquals("Nachrichten des Tages.", epg[0].description)
        // The first EPG entry spans exactly one hour in milliseconds.
        assertEquals(3_600_000L, epg[0].endMs!! - epg[0].startMs!!)

        val gone = XtreamStubServer().start()
        // This login becomes the active playlist, so the status call now targets the stopped
        // server and yields null.
        TestSupport.login(gone, "weg")
        gone.stop()
        assertNull(repo.connectionStatus())
    }

    @Test fun recordWatchReplacesTheItemsRow() = runBlocking<Unit> {
        repo.recordWatch(WatchEntry(0, WatchType.MOVIE, 7, null, 1_000, 100, 5400, false))
        repo.recordWatch(WatchEntry(0, WatchType.CHANNEL, 7, null, 1_500, 0, 0, false))
        repo.recordWatch(WatchEntry(0, WatchType.MOVIE, 7, null, 2_000, 900, 5400, false))
        // The later MOVIE 7 replaces the earlier one, while CHANNEL 7 is a separate row because
        // the key includes the type.
        assertEquals(900 to 2_000L, repo.lastWatchFor(WatchType.MOVIE, 7)!!.let { it.progressSec to it.watchedAt })
        assertEquals(listOf("MOVIE" to 2_000L, "CHANNEL" to 1_500L), db.watchDao().recent(10).map { it.type to it.watchedAt })
    }

    @Test fun autoSyncRunsOnlyWhenDue() = runBlocking<Unit> {
        val settings = TestSupport.container.settings
        val p = TestSupport.login(server)
        server.actions.clear()
        val now = System.currentTimeMillis()
        // With cleared settings, the default mode triggers no sync and the stub records no calls.
        assertFalse(repo.autoSyncIfDue(now))
        assertEquals(emptyList<String>(), server.actions)

        settings.setAutoSyncMode(AutoSyncMode.DAILY)
        // 25 hours back is past a daily interval, so the next call must sync and store now as its
        // time.
        settings.setLastAutoSyncAt(now - 25 * 3_600_000L)
        assertTrue(repo.autoSyncIfDue(now))
        assertEquals(now, settings.lastAutoSyncAt.first())
        assertEquals(full, repo.playlistStats(p.id))

        server.actions.clear()
        // One hour after that sync is not due yet, so nothing reaches the stub.
        assertFalse(repo.autoSyncIfDue(now + 3_600_000L))
        assertEquals(emptyList<String>(), server.actions)
    }
}
