/*
 * Compose UI tests for the movies grid and movie detail screen. They run on ScreenTestBase, whose
 * helpers drive the screen by its visible text, fill watch history, query the app database through
 * db and read the intent the screen sent to start the player. Each test opens the screen, changes
 * the data, and then waits for the count label "Filme — n" or for titles to appear. The catalogue
 * served by the stub server holds seven non-adult movies, so that count is the baseline, and adult
 * titles must never reach the grid or any special list.
 */
package de.evdavio.phone.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.evdavio.phone.TestSupport
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.ui.movies.MovieDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class MoviesScreenTest : ScreenTestBase() {
    /**
     * Searches by exact name with offset 0 and limit 1, so single() can only throw when no movie
     * matches the name.
     */
    private fun movieId(name: String) = db { listVod(playlistId, null, name, 0, 1, false, false).items.single().id }

    /**
     * The default of -1 lets an assertion tell a missing extra apart from a real start at 0.
     */
    private fun startAt() = player().getLongExtra("startAtMs", -1)

    /**
     * The first open of the screen triggers the sync itself, and 7 is the catalogue without its
     * adult movies.
     */
    @Test fun firstOpenSyncsGridWithoutAdultMovies() {
        open("Filme")
        await("Filme — 7")
        await("Der letzte Auftrag")
        rule.onNodeWithText("Mitternachtsspiele").assertDoesNotExist()
        rule.onNodeWithText("For Adults").assertDoesNotExist()
    }

    @Test fun categoryAndSearchNarrowTheGrid() {
        open("Filme")
        click("Action")
        await("Filme — 3")
        rule.onNodeWithText("Die Nachbarn").assertDoesNotExist()
        search("Tempo")
        await("Filme — 1")
        await("Tempo 200")
    }

    @Test fun pagesOfSixty() {
        // Sixty extra movies with ids 2000 to 2059 in category "10" make 67 in all; at sixty per
        // page that gives two pages, with seven items on the second.
        repeat(60) { server.addVod(2000L + it, "Zz Film $it", "10") }
        open("Filme")
        await("Filme — 67")
        scrollTo("Seite 1 / 2")
        click("→")
        scrollTo("Seite 2 / 2")
        scrollTo("Zz Film 9")
        rule.onNodeWithText("Der letzte Auftrag").assertDoesNotExist()
    }

    @Test fun specialListsLeaveOutAdultMovies() {
        open("Filme")
        await("Filme — 7")
        // One of each pair of favourites and watches below is an adult movie, so every special
        // list should count only one.
        for (name in listOf("Stahlgewitter", "Mitternachtsspiele")) db { toggleFavorite(FavoriteType.MOVIE, movieId(name)) }
        watch(WatchType.MOVIE, movieId("Urlaub mit Oma"), 100)
        watch(WatchType.MOVIE, movieId("Mitternachtsspiele"), 100)
        click("Favoriten")
        await("Filme — 1")
        await("Stahlgewitter")
        click("Zuletzt geschaut")
        await("Urlaub mit Oma")
        await("Filme — 1")
        // The adult filter also holds for the newest list, which shows the full seven.
        click("Neu hinzugefuegt")
        await("Filme — 7")
    }

    @Test fun detailShowsMovieAndPlaysFromStart() {
        open("Filme")
        click("Der letzte Auftrag")
        await("Ein Agent will aussteigen.")
        await("7,5")
        await("2021")
        await("Action")
        click("Abspielen")
        val i = player()
        assertEquals("${server.baseUrl}/movie/demo/demo123/201.mp4", i.getStringExtra("url"))
        assertFalse(i.getBooleanExtra("isLive", true))
        assertEquals("MOVIE", i.getStringExtra("watchType"))
        assertEquals(movieId("Der letzte Auftrag"), i.getLongExtra("itemId", -1))
        // A movie with no saved position starts at 0 and opens without the resume choice.
        assertEquals(0L, i.getLongExtra("startAtMs", -1))
    }

    @Test fun heartIsStoredAndListedInFavorites() {
        open("Filme")
        click("Stahlgewitter")
        await("Eine Stadt im Ausnahmezustand.")
        rule.onNode(hasContentDescription("Favorit")).performClick()
        // The tap on the heart is stored asynchronously, so the test waits for the database row
        // before going back; otherwise the Favorites list could load without it.
        TestSupport.waitUntil { db { isFavorite(FavoriteType.MOVIE, movieId("Stahlgewitter")) } }
        back()
        click("Favoriten")
        await("Filme — 1")
        await("Stahlgewitter")
    }

    @Test fun savedPositionOffersResumeOrRestart() {
        open("Filme")
        await("Der letzte Auftrag")
        // 754 s is 12 min 34 s, which gives the label "12:34" and a start of 754_000 ms.
        watch(WatchType.MOVIE, movieId("Der letzte Auftrag"), 754)
        click("Der letzte Auftrag")
        click("Weiterschauen")
        click("Fortsetzen ab 12:34")
        assertEquals(754_000L, startAt())
        click("Weiterschauen")
        click("Von vorne")
        assertEquals(0L, startAt())
    }

    @Test fun detailSwitchedToAnotherMovieDropsTheOldPosition() {
        // This test hosts MovieDetailScreen directly in a bare activity instead of going through
        // open(), so it logs in and syncs the catalogue itself.
        TestSupport.login(server)
        db { syncVod(currentPlaylist()!!) }
        watch(WatchType.MOVIE, movieId("Der letzte Auftrag"), 754)
        // Compose state, so changing longValue recomposes the same detail screen with another id.
        val id = mutableLongStateOf(movieId("Der letzte Auftrag"))
        ActivityScenario.launch(ComponentActivity::class.java).use { screen ->
            screen.onActivity { it.setContent { MovieDetailScreen(TestSupport.container, id.longValue) {} } }
            await("Weiterschauen")
            // The second movie has no history, so its screen must show plain "Abspielen" and not
            // keep the first movie's resume offer.
            id.longValue = movieId("Stahlgewitter")
            await("Eine Stadt im Ausnahmezustand.")
            await("Abspielen")
        }
    }

    @Test fun completedOrBriefWatchPlaysFromStart() {
        open("Filme")
        await("Tempo 200")
        // A completed entry and a watch of only 10 s both give a start at 0 and no resume choice.
        watch(WatchType.MOVIE, movieId("Tempo 200"), 5000, completed = true)
        watch(WatchType.MOVIE, movieId("Die Nachbarn"), 10)
        click("Tempo 200")
        click("Abspielen")
        assertEquals(0L, startAt())
        back()
        click("Die Nachbarn")
        click("Abspielen")
        assertEquals(0L, startAt())
    }

    @Test fun recentTapResumesDirectlyAndEntryCanBeRemoved() {
        open("Filme")
        await("Stahlgewitter")
        watch(WatchType.MOVIE, movieId("Stahlgewitter"), 300)
        watch(WatchType.MOVIE, movieId("Tempo 200"), 4000, completed = true)
        click("Zuletzt geschaut")
        await("Filme — 2")
        // In the recent list a tap plays straight away: 300 s gives 300_000 ms, and the completed
        // movie gives 0.
        click("Stahlgewitter")
        assertEquals(300_000L, startAt())
        click("Tempo 200")
        assertEquals(0L, startAt())
        // The clickable node inside the card titled Stahlgewitter is its remove control. Using it
        // deletes the history row and leaves one entry.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasText("Stahlgewitter"))).performClick()
        awaitGone("Stahlgewitter")
        await("Filme — 1")
        assertNull(db { lastWatchFor(WatchType.MOVIE, movieId("Stahlgewitter")) })
        await("Tempo 200")
    }
}
