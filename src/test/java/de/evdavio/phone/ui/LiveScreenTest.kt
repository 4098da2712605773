/*
 * Runs the launcher activity under Robolectric against the Xtream stub and checks the Live TV
 * screen as a user sees it: first sync, category and search filters, adult hiding and ordering,
 * favorites and recent filters, paging, sync errors, playback and favorite toggling.
 * ScreenTestBase logs in before launch, finds nodes by their visible text, polls with
 * TestSupport.waitUntil until the UI catches up, and reads the next started activity's intent to
 * check playback. The db helper reaches the repository directly to prepare or verify state the UI
 * does not show.
 */
package de.evdavio.phone.ui

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import de.evdavio.phone.MainActivity
import de.evdavio.phone.TestSupport
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.stubs.XtreamStubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shared by the Live, Movies and Series screen tests: stub provider, app start, waiting and the player's intent. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTestBase {
    /**
     * An empty rule, because the activity is launched through ActivityScenario rather than by the
     * rule.
     */
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    val server = XtreamStubServer().start()
    /**
     * Set by open and closed in stop before the stub is stopped.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun clearSettings() { TestSupport.clearSettings() }
    @After fun stop() { scenario?.close(); server.stop() }

    /** Stores the stub playlist, runs [setup], starts the launcher activity and opens [tab] as a user does. */
    fun open(tab: String, setup: () -> Unit = {}) {
        TestSupport.login(server)
        setup()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click(tab)
    }

    /**
     * Sends a back press through the activity's dispatcher, so the screens' own back handling
     * runs; call only after open.
     */
    fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    fun <T> db(block: suspend CheckTvRepository.() -> T): T = runBlocking { TestSupport.container.repository.block() }
    val playlistId: Long get() = db { currentPlaylist()!!.id }
    /**
     * Watch rows from this helper always carry a duration of 5400.
     */
    fun watch(type: WatchType, id: Long, progressSec: Int, completed: Boolean = false, seriesId: Long? = null,
              at: Long = System.currentTimeMillis()) = db { recordWatch(WatchEntry(0, type, id, seriesId, at, progressSec, 5400, completed)) }

    fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    // TestSupport.waitUntil moves the main looper's clock on, which the search debounce waits for.
    fun await(text: String) = TestSupport.waitUntil { count(hasText(text)) > 0 }
    fun awaitGone(text: String) = TestSupport.waitUntil { count(hasText(text)) == 0 }
    fun click(text: String) { await(text); rule.onNodeWithText(text).performClick() }
    fun search(q: String) = rule.onNode(hasSetTextAction()).performTextInput(q)
    /**
     * Vertical position in the root, used to compare the order of two visible rows.
     */
    fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /** The scrolling content list or grid: the scrollable that is not the category sidebar. */
    fun scrollTo(text: String) = TestSupport.waitUntil {
        // Scrolling fails until the target row exists, so the call is retried; the sidebar is
        // excluded because it holds the "Alle" entry.
        runCatching { rule.onNode(hasScrollToNodeAction() and !hasAnyDescendant(hasText("Alle"))).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** The intent of the next player start. */
    fun player(): Intent {
        // peekNextStartedActivity leaves the intent queued; nextStartedActivity then takes it, so
        // each call returns a different start.
        TestSupport.waitUntil { shadowOf(TestSupport.app).peekNextStartedActivity() != null }
        return shadowOf(TestSupport.app).nextStartedActivity
    }
}

class LiveScreenTest : ScreenTestBase() {
    private fun channelId(name: String) = db { listChannels(playlistId, null, name, 0, 1).items.single().id }

    @Test fun firstOpenSyncsChannelsAndHidesAdultCategory() {
        open("Live Tv")
        // 7 and not 8, because the adult channel is hidden along with its category.
        await("Live TV — 7")
        await("Tagesschau 24")
        rule.onNodeWithText("Sport").assertExists()
        rule.onNodeWithText("For Adults").assertDoesNotExist()
        rule.onNodeWithText("Nachtkanal XXL").assertDoesNotExist()
        rule.onNodeWithText("Neu hinzugefuegt").assertDoesNotExist()
    }

    @Test fun categoryAndSearchNarrowTheList() {
        open("Live Tv")
        click("Sport")
        await("Live TV — 4")
        rule.onNodeWithText("Tagesschau 24").assertDoesNotExist()
        search("HD")
        // Within Sport, only the two names containing "HD" stay.
        await("Live TV — 2")
        click("Alle")
        // Switching to "Alle" keeps the "HD" query, so a third match from another category, n-tv
        // HD, appears.
        await("Live TV — 3")
        await("n-tv HD")
    }

    @Test fun adultCategorySortsLastWithFilterOff() {
        runBlocking { TestSupport.container.settings.setAdultFilterEnabled(false) }
        // The sport channels move behind the adult one in the provider's order.
        for (id in 104L..107L) { server.removeLiveStream(id); server.addLiveStream(id, "Sport $id", "2") }
        open("Live Tv")
        await("Live TV — 8")
        assertTrue(top("Sport") < top("For Adults"))
        assertTrue(top("Sport 107") < top("Nachtkanal XXL"))
    }

    @Test fun favoritesAndRecentFilters() {
        open("Live Tv")
        await("Welt Nachrichten")
        // Changed through the repository after the screen is open; the filters below must still
        // pick these changes up.
        db { toggleFavorite(FavoriteType.CHANNEL, channelId("Welt Nachrichten")) }
        watch(WatchType.CHANNEL, channelId("Sport1 HD"), 60)
        click("Favoriten")
        await("Live TV — 1")
        await("Welt Nachrichten")
        rule.onNodeWithText("Sport1 HD").assertDoesNotExist()
        click("Zuletzt geschaut")
        await("Sport1 HD")
        rule.onNodeWithText("Welt Nachrichten").assertDoesNotExist()
    }

    @Test fun pagesOfHundred() {
        repeat(100) { server.addLiveStream(1000L + it, "Kanal $it", "1") }
        open("Live Tv")
        await("Seite 1 / 2")
        // 7 visible channels plus 100 added make 107, which pages of 100 split into 2 pages.
        await("Live TV — 107")
        click("→")
        await("Seite 2 / 2")
        // Kanal 99 was added last, so it lands on page 2 while Tagesschau 24 stays on page 1.
        await("Kanal 99")
        rule.onNodeWithText("Tagesschau 24").assertDoesNotExist()
        click("← Zurück")
        await("Tagesschau 24")
    }

    @Test fun failedSyncShowsErrorAndRefreshRecovers() {
        // The wrong password is saved before launch, so the first sync fails with HTTP 401 and the
        // list stays empty.
        open("Live Tv") { db { updatePlaylist(currentPlaylist()!!.copy(xtreamPassword = "falsch")) } }
        await("Keine Sender gefunden")
        assertEquals(1, count(hasText("HTTP 401", substring = true)))
        db { updatePlaylist(currentPlaylist()!!.copy(xtreamPassword = "demo123")) }
        // Restoring the password alone changes nothing on screen until refresh triggers a new
        // sync.
        rule.onNode(hasContentDescription("Aktualisieren")).performClick()
        await("Tagesschau 24")
        assertEquals(0, count(hasText("HTTP 401", substring = true)))
    }

    @Test fun tapPlaysLiveAndShowsEpg() {
        open("Live Tv")
        click("Sport1 HD")
        val i = player()
        assertEquals("${server.baseUrl}/live/demo/demo123/104.ts", i.getStringExtra("url"))
        assertTrue(i.getBooleanExtra("isLive", false))
        assertEquals("CHANNEL", i.getStringExtra("watchType"))
        // The item id in the intent is the channel's row id, not its provider stream id 104.
        assertEquals(channelId("Sport1 HD"), i.getLongExtra("itemId", -1))
        // Tapping also loads the channel's EPG, whose titles then show on screen.
        await("Doppelpass")
        await("Darts live")
    }

    @Test fun heartTogglesFavorite() {
        open("Live Tv")
        await("Sport1 HD")
        // The heart is chosen by its ancestor row, so it targets Sport1 HD and not another
        // channel's heart.
        val heart = rule.onNode(hasContentDescription("Favorit") and hasAnyAncestor(hasText("Sport1 HD")))
        heart.performClick()
        TestSupport.waitUntil { db { isFavorite(FavoriteType.CHANNEL, channelId("Sport1 HD")) } }
        click("Favoriten")
        await("Live TV — 1")
        // The same row is still shown under the Favoriten filter, so the matcher finds the heart
        // again to remove the favorite.
        heart.performClick()
        TestSupport.waitUntil { !db { isFavorite(FavoriteType.CHANNEL, channelId("Sport1 HD")) } }
    }
}
