/*
 * Compose UI tests for the series grid and series detail screen, built on the same ScreenTestBase
 * helpers as the movie tests. The stub catalogue holds three non-adult series, and the seasons and
 * episodes of "Hafenkante" come from the provider's get_series_info. The tests check the count
 * label, the filters and special lists, and the extras of the intent that starts the player: the
 * episode, its series and the next episode handed over.
 */
package de.evdavio.phone.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.evdavio.phone.TestSupport
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.WatchType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SeriesScreenTest : ScreenTestBase() {
    private fun seriesId(name: String) = db { listSeries(playlistId, null, name, 0, 1, false, false).items.single().id }
    /**
     * A getter, so every use runs the database lookup again.
     */
    private val hafenkante get() = seriesId("Hafenkante")
    /**
     * Picks the episode by its provider externalId among the stored episodes of Hafenkante;
     * single() throws when none or more than one match.
     */
    private fun episodeId(externalId: String) = db { listEpisodes(hafenkante).single { it.externalId == externalId }.id }

    @Test fun firstOpenSyncsGridWithoutAdultSeries() {
        open("Serien")
        await("Serien — 3")
        await("Hafenkante")
        rule.onNodeWithText("Verbotene Naechte").assertDoesNotExist()
    }

    @Test fun categoryAndSearchNarrowTheGrid() {
        open("Serien")
        click("Krimi")
        await("Serien — 2")
        search("Spur")
        await("Serien — 1")
        rule.onNodeWithText("Die Kommissarin").assertDoesNotExist()
    }

    @Test fun specialListsComeFromSeriesFavoritesAndEpisodeHistory() {
        open("Serien")
        await("Serien — 3")
        // One of the two favourites is adult, and so is the series of the second history entry.
        // Each special list therefore shows one series; the recent list is built from the seriesId
        // of the episode history.
        for (name in listOf("Die Kommissarin", "Verbotene Naechte")) db { toggleFavorite(FavoriteType.SERIES, seriesId(name)) }
        watch(WatchType.EPISODE, 9001, 100, seriesId = hafenkante)
        watch(WatchType.EPISODE, 9002, 100, seriesId = seriesId("Verbotene Naechte"))
        click("Favoriten")
        await("Serien — 1")
        await("Die Kommissarin")
        click("Zuletzt geschaut")
        await("Hafenkante")
        await("Serien — 1")
        click("Neu hinzugefuegt")
        await("Serien — 3")
    }

    @Test fun detailListsSeasonsFromProvider() {
        open("Serien")
        click("Hafenkante")
        await("Geschichten aus einem Hamburger Hafenviertel.")
        await("Staffel 1")
        await("E3 · Abschied")
        await("Staffel 2")
        await("E2 · Heimkehr")
        // The stub server records every API action, which proves the seasons were fetched from the
        // provider.
        assertTrue("get_series_info" in server.actions)
        rule.onNode(hasContentDescription("Favorit")).performClick()
        TestSupport.waitUntil { db { isFavorite(FavoriteType.SERIES, hafenkante) } }
    }

    @Test fun episodePlayHandsNextEpisodeAcrossSeasons() {
        open("Serien")
        click("Hafenkante")
        // E3 ends season 1, so the next episode handed over is S2E1 (1004), which crosses into the
        // next season.
        click("E3 · Abschied")
        val i = player()
        assertEquals("${server.baseUrl}/series/demo/demo123/1003.mp4", i.getStringExtra("url"))
        assertEquals("EPISODE", i.getStringExtra("watchType"))
        assertEquals(episodeId("1003"), i.getLongExtra("itemId", -1))
        assertEquals(hafenkante, i.getLongExtra("seriesId", -1))
        assertEquals("${server.baseUrl}/series/demo/demo123/1004.mp4", i.getStringExtra("nextUrl"))
        assertEquals("Hafenkante – S2E1: Neubeginn", i.getStringExtra("nextTitle"))
        assertEquals(episodeId("1004"), i.getLongExtra("nextItemId", -1))
        click("E2 · Heimkehr")
        // E2 of season 2 is the last episode, so the intent carries no next-episode extras at all.
        assertFalse(player().hasExtra("nextUrl"))
    }

    @Test fun savedEpisodePositionOffersResumeOrRestart() {
        open("Serien")
        click("Hafenkante")
        await("E1 · Ankunft")
        watch(WatchType.EPISODE, episodeId("1001"), 600, seriesId = hafenkante)
        click("E1 · Ankunft")
        // 600 s is 10:00, giving 600_000 ms; the next episode is still 1002.
        click("Fortsetzen ab 10:00")
        val i = player()
        assertEquals(600_000L, i.getLongExtra("startAtMs", -1))
        assertEquals(episodeId("1002"), i.getLongExtra("nextItemId", -1))
        click("E1 · Ankunft")
        click("Von vorne")
        assertEquals(0L, player().getLongExtra("startAtMs", -1))
    }

    @Test fun recentTapResumesLastEpisodeAndSeriesCanBeRemoved() {
        open("Serien")
        await("Hafenkante")
        // Loads the episodes into the database so that episodeId can find them before the detail
        // screen has been opened.
        db { loadEpisodes(getSeries(hafenkante)!!) }
        // 1001 gets the earlier watch time, so the tap in the recent list resumes 1002 at 120 s
        // and builds its full title.
        watch(WatchType.EPISODE, episodeId("1001"), 900, seriesId = hafenkante, at = 1_000)
        watch(WatchType.EPISODE, episodeId("1002"), 120, seriesId = hafenkante)
        click("Zuletzt geschaut")
        click("Hafenkante")
        val i = player()
        assertEquals(episodeId("1002"), i.getLongExtra("itemId", -1))
        assertEquals(120_000L, i.getLongExtra("startAtMs", -1))
        assertEquals("Hafenkante – S1E2: Sturmflut", i.getStringExtra("title"))
        rule.onNode(hasContentDescription("Aus Zuletzt entfernen")).performClick()
        awaitGone("Hafenkante")
        // Removing the series deletes its episode history, so no entry is left for the series.
        assertNull(db { lastWatchForSeries(hafenkante) })
    }
}
