/*
 * Robolectric tests of PlayerActivity, started through PlayerActivity.start as the screens start
 * it. The test takes the intent that start sent from the shadow application, builds the activity
 * with an ActivityController and then reads its view tree, the Media3 Player it holds and the
 * watch history it writes. No view ids are used: helpers walk the whole tree and find the player
 * view, buttons, the error overlay and the title by their type, text and position. Work finishes
 * asynchronously, so checks poll with waitUntil. Each test gets a freshly logged-in playlist, and
 * tearDown destroys every activity still alive before the stub server stops.
 */
package de.evdavio.phone.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import de.evdavio.phone.TestSupport
import de.evdavio.phone.TestSupport.waitUntil
import de.evdavio.phone.data.model.Episode
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.stubs.XtreamStubServer
import de.evdavio.phone.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Job 13 (the player) and job 14 (external player), started the way the screens start them. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * JUnit creates a new instance for every test method, so each test gets its own started
     * server; tearDown stops it.
     */
    private val server = XtreamStubServer().start()
    private val repo get() = TestSupport.container.repository
    private val settings get() = TestSupport.container.settings
    /**
     * Every controller that launch built, so tearDown can destroy the ones a test did not leave
     * itself.
     */
    private val open = mutableListOf<ActivityController<PlayerActivity>>()
    private lateinit var playlist: Playlist

    @Before fun setUp() {
        TestSupport.clearSettings()
        playlist = TestSupport.login(server)
    }

    @After fun tearDown() {
        // Tests that already called leave must not be destroyed a second time.
        open.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /**
     * Serves only as the context passed to PlayerActivity.start. It is built on first use.
     */
    private val host: ComponentActivity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    /** Starts the player through PlayerActivity.start and launches the intent it sent. */
    private fun play(
        url: String, title: String, isLive: Boolean, type: WatchType, itemId: Long, seriesId: Long? = null,
        startAtMs: Long = 0L, nextUrl: String? = null, nextTitle: String? = null, nextItemId: Long? = null,
    ): ActivityController<PlayerActivity> {
        PlayerActivity.start(host, url, title, isLive, type, itemId, seriesId, startAtMs, nextUrl, nextTitle, nextItemId)
        // Robolectric records the started intent instead of running it; nextStartedActivity takes
        // it off that queue, and launch checks that it targets PlayerActivity and not a chooser.
        return launch(shadowOf(TestSupport.app).nextStartedActivity)
    }

    private fun launch(intent: Intent): ActivityController<PlayerActivity> {
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        // setup() takes the activity through create, start and resume, so the player view already
        // exists when the test inspects it.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also { open += it }
    }

    private fun views(c: ActivityController<PlayerActivity>): List<View> {
        // Depth-first and in pre-order, root first. titleView depends on this order, because
        // views(c)[1] is the first child of the content view.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(c.get().findViewById<View>(android.R.id.content)!!)
    }
    /**
     * single() requires exactly one PlayerView; its player stays null until the activity has
     * created one.
     */
    private fun playerOf(c: ActivityController<PlayerActivity>): Player? = views(c).filterIsInstance<PlayerView>().single().player
    /**
     * Matching by prefix lets labels that carry extra text still be found.
     */
    private fun button(c: ActivityController<PlayerActivity>, text: String) = views(c).filterIsInstance<Button>().single { it.text.startsWith(text) }
    /**
     * The overlay is the LinearLayout that is the direct parent of the retry button.
     */
    private fun errorOverlay(c: ActivityController<PlayerActivity>) = views(c).filterIsInstance<LinearLayout>().single { o ->
        views(c).filterIsInstance<Button>().any { it.parent == o && it.text == "Erneut versuchen" }
    }
    private fun titleView(c: ActivityController<PlayerActivity>) = views(c).filterIsInstance<TextView>().single { it !is Button && it.parent == views(c)[1] }
    /**
     * With no player or media item the chain is null, and toString() then yields the string "null"
     * rather than throwing.
     */
    private fun uri(c: ActivityController<PlayerActivity>) = playerOf(c)?.currentMediaItem?.localConfiguration?.uri.toString()

    private fun started(c: ActivityController<PlayerActivity>): Player { waitUntil { playerOf(c) != null }; return playerOf(c)!! }
    /** The stream really plays: the player reaches READY and plays, with no error overlay. */
    private fun playing(c: ActivityController<PlayerActivity>) {
        val player = started(c)
        // Stops waiting on either outcome, so a failing stream ends the wait and the two
        // assertions below then report it.
        waitUntil { player.isPlaying || errorOverlay(c).visibility == View.VISIBLE }
        assertEquals(View.GONE, errorOverlay(c).visibility)
        assertEquals(Player.STATE_READY, player.playbackState)
    }
    private fun failed(c: ActivityController<PlayerActivity>) = waitUntil { errorOverlay(c).visibility == View.VISIBLE }
    private fun leave(c: ActivityController<PlayerActivity>) { c.pause().stop().destroy() }
    private fun history(type: WatchType, id: Long): WatchEntry {
        // The row is written asynchronously after the activity is left, so the test polls until it
        // exists.
        waitUntil { runBlocking { repo.lastWatchFor(type, id) } != null }
        return runBlocking { repo.lastWatchFor(type, id) }!!
    }

    /**
     * Each call syncs again before listing up to 100 rows.
     */
    private fun channels() = runBlocking { repo.syncLive(playlist); repo.listChannels(playlist.id, null, null, 0, 100).items }
    private fun movies() = runBlocking { repo.syncVod(playlist); repo.listVod(playlist.id, null, null, 0, 100, false, true).items }
    private fun episodes() = runBlocking {
        repo.syncSeriesIndex(playlist)
        repo.loadEpisodes(repo.listSeries(playlist.id, null, null, 0, 100, false, false).items.first())
    }
    /** Plays [ep] (the stub's 200 s sample) from [startAtMs] with [next] as the following episode. */
    private fun playEpisode(ep: Episode, next: Episode, startAtMs: Long) = play(ep.streamUrl, "Folge 1", false, WatchType.EPISODE,
        ep.id, ep.seriesId, startAtMs, nextUrl = next.streamUrl, nextTitle = "Folge 2", nextItemId = next.id)

    /**
     * A live channel is always recorded as completed with progress 0.
     */
    @Test fun leavingWritesHistoryLiveCompletedVodCompletedOnlyPastNinetyPercent() {
        val channel = channels().first()
        val live = play(channel.streamUrl, channel.name, true, WatchType.CHANNEL, channel.id)
        playing(live)
        leave(live)
        val liveRow = history(WatchType.CHANNEL, channel.id)
        assertTrue(liveRow.completed)
        assertEquals(0, liveRow.progressSec)

        // The stub's movies last 200 s: left at half or at exactly 90 % they keep the position and are not
        // completed; left past 90 % they are.
        for ((movie, startAtMs) in movies().zip(listOf(100_000L, 180_000L, 184_000L))) {
            // The start positions are 100 s (half), 180 s (exactly 90 %) and 184 s (92 %); zip
            // pairs them with the first three movies.
            val vod = play(movie.streamUrl, movie.name, false, WatchType.MOVIE, movie.id, startAtMs = startAtMs)
            val player = started(vod)
            waitUntil { player.playbackState == Player.STATE_READY }
            leave(vod)
            val vodRow = history(WatchType.MOVIE, movie.id)
            // The comparison is strictly greater, so 180_000 stays not completed and only 184_000
            // is completed.
            assertEquals(startAtMs > 180_000, vodRow.completed)
            // Left as soon as the player is READY, so the saved position equals the start: 100,
            // 180 and 184 s.
            assertEquals((startAtMs / 1000).toInt(), vodRow.progressSec)
            assertEquals(200, vodRow.durationSec)
        }
    }

    @Test fun vodPlaysAtStoredSpeedLiveAtNormalSpeed() {
        runBlocking { settings.setPlaybackSpeed(1.5f) }
        val movie = movies().first()
        // The stored 1.5 applies to VOD, while the live channel opened afterwards runs at 1.0
        // despite the same setting.
        assertEquals(1.5f, started(play(movie.streamUrl, movie.name, false, WatchType.MOVIE, movie.id)).playbackParameters.speed)
        val channel = channels().first()
        assertEquals(1.0f, started(play(channel.streamUrl, channel.name, true, WatchType.CHANNEL, channel.id)).playbackParameters.speed)
    }

    @Test fun connectionLimitAsksBeforePlaying() {
        // The stub now reports every connection as used, so the activity asks before it creates
        // any player.
        server.activeConnections = server.maxConnections
        val movie = movies().first()
        fun dialog(): AlertDialog {
            waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Verbindungs-Limit erreicht", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            return d
        }

        // Opened to resume at 60 s: cancelling plays nothing and leaves that position saved.
        val cancelled = play(movie.streamUrl, movie.name, false, WatchType.MOVIE, movie.id, startAtMs = 60_000)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).also { assertEquals("Abbrechen", it.text) }.performClick()
        waitUntil { cancelled.get().isFinishing }
        assertNull(playerOf(cancelled))
        leave(cancelled)
        assertEquals(60, history(WatchType.MOVIE, movie.id).progressSec)

        // Opened without a start position; the dialog shows again, and the player appears only
        // after the positive button.
        val proceeded = play(movie.streamUrl, movie.name, false, WatchType.MOVIE, movie.id)
        val d = dialog()
        assertNull(playerOf(proceeded))
        d.getButton(DialogInterface.BUTTON_POSITIVE).also { assertEquals("Trotzdem starten", it.text) }.performClick()
        assertEquals(movie.streamUrl, started(proceeded).currentMediaItem?.localConfiguration?.uri.toString())
        assertFalse(proceeded.get().isFinishing)
    }

    @Test fun failingStreamShowsErrorOverlayWithRetryAndClose() {
        val movie = movies().first { it.streamUrl.endsWith(".mkv") }
        // The numeric id comes from the URL's file name, so a URL ending "/205.mkv" gives 205.
        // Removing it from the server makes the stream fail.
        assertTrue(server.removeVod(movie.streamUrl.substringAfterLast('/').substringBefore('.').toLong()))
        val c = play(movie.streamUrl, movie.name, false, WatchType.MOVIE, movie.id)
        failed(c)
        val first = playerOf(c)
        assertTrue(button(c, "Erneut versuchen").isShown)

        button(c, "Erneut versuchen").performClick()
        // Retry hides the overlay at once and builds a new Player instance, which fails again on
        // the same URL.
        assertEquals(View.GONE, errorOverlay(c).visibility)
        assertTrue(playerOf(c) !== first)
        failed(c)
        assertEquals(movie.streamUrl, uri(c))

        // The remote's centre key clicks the focused button instead of pausing. Robolectric's
        // Activity.getCurrentFocus is its own field, so the test sets it along with the focus.
        val close = button(c, "Schliessen").apply { isFocusableInTouchMode = true; assertTrue(requestFocus()) }
        shadowOf(c.get()).setCurrentFocus(close)
        // Sends both halves of a key press. The activity finishing below shows that the close
        // button handled it.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) c.get().dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(c.get().isFinishing)
    }

    @Test fun dpadUpDownSwitchesToNeighbouringChannelInLive() {
        val list = channels()
        // Starts at index 1, so there is a channel on both sides: down goes to index 2, and up
        // returns to 1.
        val c = play(list[1].streamUrl, list[1].name, true, WatchType.CHANNEL, list[1].id)
        playing(c)
        // Keys sent before the channel list is loaded do nothing; the first one after it switches.
        fun press(key: Int, expected: Int) {
            waitUntil {
                val shown = titleView(c).isShown && titleView(c).text == list[expected].name
                // The dispatch must be consumed, and it is repeated until the title shows the
                // expected channel.
                if (!shown) assertTrue(c.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
                shown
            }
            assertEquals(list[expected].streamUrl, uri(c))
            playing(c)
        }
        press(KeyEvent.KEYCODE_DPAD_DOWN, 2)
        press(KeyEvent.KEYCODE_DPAD_UP, 1)
    }

    @Test fun dpadLeftRightSeeksTenSecondsInVod() {
        val movie = movies().first()
        val c = play(movie.streamUrl, movie.name, false, WatchType.MOVIE, movie.id, startAtMs = 60_000)
        // Paused, so the position moves only with the keys.
        val player = started(c).apply { pause() }
        val at = player.currentPosition
        fun press(key: Int) = assertTrue(c.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // From 60 s, one right press adds 10 s and two left presses take off 20 s, so the net
        // result is at minus 10 s.
        assertEquals(at + 10_000L, player.currentPosition)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(at - 10_000L, player.currentPosition)
    }

    @Test fun nextEpisodeButtonShowsInTheLast150sAndHandsOffToTheNextEpisode() {
        val (ep, next) = episodes()
        // The sample lasts 200 s, so the button belongs to the span from 50 s on; starting at 45
        // s, at 48 s there are still 152 s left and it is hidden.
        val c = playEpisode(ep, next, startAtMs = 45_000)
        val player = started(c)
        val button = button(c, "Naechste Folge")
        waitUntil { player.currentPosition >= 48_000 }
        assertFalse(button.isShown)
        waitUntil { button.isShown }
        assertTrue(player.duration - player.currentPosition in 148_000..150_000)

        // Whole seconds at the moment of the click, truncated, which the history row must keep.
        val at = (player.currentPosition / 1000).toInt()
        button.performClick()
        assertTrue(c.get().isFinishing)
        // The entry of the episode left behind is completed and keeps the position played.
        val row = history(WatchType.EPISODE, ep.id)
        assertTrue(row.completed)
        assertEquals(at, row.progressSec)
        assertEquals(ep.seriesId, row.seriesId)

        val following = launch(shadowOf(TestSupport.app).nextStartedActivity)
        assertEquals(next.streamUrl, started(following).currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals("Folge 2", titleView(following).text.toString())
        leave(following)
        // The follow-up player was given the series id, so its own history row keeps the series.
        assertEquals(ep.seriesId, history(WatchType.EPISODE, next.id).seriesId)
    }

    @Test fun atTheEndAutoPlayStartsTheNextEpisodeOtherwiseThePlayerFinishes() {
        val (ep, next) = episodes()
        // Only 5 s remain, so the episode ends soon and auto-play starts the next one without a
        // tap.
        val c = playEpisode(ep, next, startAtMs = 195_000)
        waitUntil { c.get().isFinishing }
        val following = launch(shadowOf(TestSupport.app).nextStartedActivity)
        assertTrue(history(WatchType.EPISODE, ep.id).completed)
        assertEquals(next.streamUrl, started(following).currentMediaItem?.localConfiguration?.uri.toString())
        leave(following)
        assertEquals(ep.seriesId, history(WatchType.EPISODE, next.id).seriesId)

        runBlocking { settings.setAutoPlayNext(false) }
        val off = playEpisode(ep, next, startAtMs = 195_000)
        waitUntil { off.get().isFinishing }
        // The earlier follow-up intent was already taken from the queue, so null here means
        // nothing new was started.
        assertNull(shadowOf(TestSupport.app).nextStartedActivity)
        assertEquals(Player.STATE_ENDED, playerOf(off)?.playbackState)
    }

    @Test fun externalPlayerSettingOpensSystemChooser() {
        runBlocking { settings.setExternalPlayerEnabled(true) }
        val movie = movies().first()
        PlayerActivity.start(host, movie.streamUrl, movie.name, false, WatchType.MOVIE, movie.id)
        val chooser = shadowOf(TestSupport.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertNotNull(view)
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        assertEquals(movie.streamUrl, view.dataString)
        assertEquals("video/*", view.type)
        // Only the chooser is started, so PlayerActivity itself is never launched.
        assertNull(shadowOf(TestSupport.app).nextStartedActivity)
    }
}
