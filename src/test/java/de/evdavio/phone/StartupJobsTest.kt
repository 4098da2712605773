package de.evdavio.phone

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import de.evdavio.phone.data.prefs.SecurePrefs
import de.evdavio.phone.data.settings.AutoSyncMode
import de.evdavio.phone.stubs.UpdateStubServer
import de.evdavio.phone.stubs.XtreamStubServer
import de.evdavio.phone.update.UpdateChecker
import de.evdavio.phone.update.UpdateInfo
import de.evdavio.phone.update.shouldOfferUpdate
import de.evdavio.phone.util.CrashReporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 17-20: adult lock, auto-sync and update check at start, crash reports. */
@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private val server = XtreamStubServer().start()
    private val updates = UpdateStubServer().start()
    private val settings get() = TestSupport.container.settings
    private val hour = 60L * 60 * 1000

    @Before fun setUp() {
        TestSupport.clearSettings()
        runBlocking { settings.setUpdateUrl(updates.versionUrl) }
    }
    @After fun tearDown() {
        server.stop(); updates.stop()
        Thread.setDefaultUncaughtExceptionHandler(systemHandler) // the next test's app chains onto it again
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun until(done: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); done() }
    private fun waitFor(text: String) = until { shown(text) }
    private fun versionRequests() = updates.requests.count { it == "/version.json" }
    /** Lets start-up work finish before asserting that something did not happen. */
    private fun settle() = repeat(10) { rule.waitForIdle(); Thread.sleep(100) }
    private fun skipUpdateCheck() = runBlocking { settings.setLastUpdateCheckAt(System.currentTimeMillis()) }

    @Test fun adultCategoryAsksForPin() {
        skipUpdateCheck()
        runBlocking { settings.setAdultFilterEnabled(false); settings.setAdultLockEnabled(true) }
        SecurePrefs.setParentalPin(TestSupport.app, "1234")
        TestSupport.login(server)
        launch().use {
            waitFor("Live TV — 8")
            rule.onNodeWithText("For Adults").performClick()
            waitFor("PIN eingeben")
            rule.onNodeWithText("PIN").performTextInput("0000")
            rule.onNodeWithText("Entsperren").performClick()
            waitFor("Falscher PIN")
            assertTrue("category kept", shown("Live TV — 8"))

            rule.onNodeWithText("PIN").performTextReplacement("1234")
            rule.onNodeWithText("Entsperren").performClick()
            waitFor("Live TV — 1")
            assertFalse(shown("PIN eingeben"))
            assertTrue(shown("Nachtkanal XXL"))
        }
    }

    @Test fun autoSyncRunsAtStartOnlyWhenDue() {
        skipUpdateCheck()
        val notDue = System.currentTimeMillis() - hour
        runBlocking { settings.setAutoSyncMode(AutoSyncMode.DAILY); settings.setLastAutoSyncAt(notDue) }
        TestSupport.login(server)
        launch().use {
            waitFor("Live TV — 7")
            settle()
            assertFalse(server.actions.contains("get_vod_streams"))
            assertEquals(notDue, runBlocking { settings.lastAutoSyncAt.first() })
        }
        runBlocking { settings.setLastAutoSyncAt(System.currentTimeMillis() - 25 * hour) }
        val before = System.currentTimeMillis()
        launch().use {
            until { runBlocking { settings.lastAutoSyncAt.first() } >= before }
            assertTrue(server.actions.containsAll(listOf("get_live_streams", "get_vod_streams", "get_series")))
        }
    }

    @Test fun updateOfferedLaterRemembersVersionAndCheckIsThrottled() {
        launch().use {
            waitFor("Update verfügbar")
            rule.onNodeWithText("Später").performClick()
            until { !shown("Update verfügbar") }
            // The dialog closes at once; the dismissal is stored by a coroutine that may still run.
            until { runBlocking { settings.lastUpdateDismissedVersion.first() } != 0L }
            assertEquals(2L, runBlocking { settings.lastUpdateDismissedVersion.first() })
        }
        runBlocking { settings.setLastUpdateCheckAt(0) }
        launch().use {
            until { versionRequests() == 2 }
            settle()
            assertFalse("dismissed version offered again", shown("Update verfügbar"))
        }
        launch().use {
            settle()
            assertEquals("checked again within 24 h", 2, versionRequests())
        }
    }

    @Test fun forcedUpdateCannotBeDismissedAndInstallsDownloadedApk() {
        updates.forceUpdate = true
        runBlocking { settings.setLastUpdateDismissedVersion(2) }
        launch().use {
            waitFor("Update verfügbar")
            assertFalse(shown("Später"))
            ShadowDialog.getLatestDialog().onBackPressed()
            settle()
            assertTrue(shown("Update verfügbar"))

            rule.onNodeWithText("Jetzt aktualisieren").performClick()
            var install: Intent? = null
            until {
                install = generateSequence { shadowOf(TestSupport.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
                install != null
            }
            assertEquals("application/vnd.android.package-archive", install!!.type)
            assertEquals("de.evdavio.phone.fileprovider", install!!.data?.authority)
            val apk = File(TestSupport.app.cacheDir, "updates/update.apk")
            assertEquals(updates.apkBytes.size.toLong(), apk.length())

            ShadowDialog.getLatestDialog().onBackPressed()
            settle()
            assertTrue("forced update dismissed", shown("Update verfügbar"))
        }
    }

    @Test fun updateRules() = runBlocking {
        val checker = UpdateChecker(TestSupport.container.httpClient, TestSupport.container.json, updates.versionUrl)
        assertNull("same version", checker.check(2))
        assertEquals(2, checker.check(1)?.versionCode)
        updates.minSupportedVersion = 5
        assertEquals("below minimum", 2, checker.check(3)?.versionCode)
        assertEquals(2, checker.fetchLatest()?.versionCode)
        assertNull(UpdateChecker(TestSupport.container.httpClient, TestSupport.container.json, "http://127.0.0.1:1/v.json").check(1))

        val info = UpdateInfo(versionCode = 2, versionName = "1.1", apkUrl = updates.apkUrl)
        assertFalse(shouldOfferUpdate(info, 1, dismissedVersion = 2))
        assertTrue(shouldOfferUpdate(info, 1, dismissedVersion = 1))
        assertTrue(shouldOfferUpdate(info.copy(minSupportedVersion = 5), 1, dismissedVersion = 2))
    }

    @Test fun uncaughtExceptionIsWrittenToCrashReports() {
        skipUpdateCheck()
        val app = TestSupport.app
        val dir = CrashReporter.crashDir(app)
        val old = System.currentTimeMillis() - 24 * hour
        (1..12).forEach { i -> File(dir, "20200101-0000%02d.txt".format(i)).apply { writeText("old $i"); setLastModified(old + i * 1000) } }
        val crash = IllegalStateException("Testabsturz")
        launch().use {
            waitFor("Playlist hinzufuegen")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        }
        assertTrue("handed on to the earlier handler", crash in passedOn)
        val last = CrashReporter.lastCrash(app)
        assertNotNull(last)
        assertTrue(last!!.contains("Testabsturz"))
        val reports = dir.listFiles { f -> f.name != "last_crash.txt" }!!.sortedBy { it.name }
        assertEquals(10, reports.size)
        assertEquals(last, reports.last().readText())
        assertFalse(File(dir, "20200101-000003.txt").exists())

        CrashReporter.clear(app)
        assertNull(CrashReporter.lastCrash(app))
        assertTrue(dir.listFiles()!!.isEmpty())
    }

    companion object {
        private val passedOn = mutableListOf<Throwable>()
        /** Below the app's handler in place of the system's one, which would end the process (here the test JVM). */
        private val systemHandler = Thread.UncaughtExceptionHandler { _, e -> passedOn += e }

        @JvmStatic @BeforeClass fun guardJvm() = Thread.setDefaultUncaughtExceptionHandler(systemHandler)
    }
}
