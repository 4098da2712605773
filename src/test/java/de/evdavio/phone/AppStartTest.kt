package de.evdavio.phone

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasAnyDescendant
import androidx.room.RoomDatabase
import androidx.test.core.app.ActivityScenario
import de.evdavio.phone.data.prefs.SecurePrefs
import de.evdavio.phone.stubs.XtreamStubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1-4, 15, 16: start, login, home, reload, settings and profile, run from the launcher against the stub. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // Effects resume on the main thread, as they do in the app (navigation needs it).
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private val server = XtreamStubServer().start()
    private val repo get() = TestSupport.container.repository
    private val settings get() = TestSupport.container.settings

    @Before fun setUp() {
        TestSupport.clearSettings()
        runBlocking { settings.setLastUpdateCheckAt(System.currentTimeMillis()) } // no update request at start
        // The test recomposer's effect context holds two interceptors; after repeatOnLifecycle's switch to
        // Main.immediate, a Room flow collected in composition (the playlist list) runs on the main thread,
        // which Room rejects. Only this database's check is lifted; the queries still run.
        RoomDatabase::class.java.getDeclaredField("allowMainThreadQueries").apply { isAccessible = true }
            .setBoolean(TestSupport.container.database, true)
    }
    @After fun tearDown() { server.stop() }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun until(done: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); done() }
    private fun waitFor(text: String) = until { shown(text) }
    private fun switchOf(title: String) = rule.onNode(isToggleable() and hasParent(hasAnyDescendant(hasText(title))))
    private fun openSettings() { waitFor("Einstellungen"); rule.onNodeWithText("Einstellungen").performClick(); waitFor("Profil") }

    @Test fun startOpensLoginWithoutPlaylistAndHomeWithOne() {
        launch().use {
            waitFor("Playlist hinzufuegen")
            assertFalse(shown("Live Tv"))
        }
        TestSupport.login(server)
        launch().use {
            waitFor("Live Tv")
            assertFalse(shown("Playlist hinzufuegen"))
        }
    }

    @Test fun loginFromLauncherOpensHome() {
        launch().use {
            rule.onNodeWithText("Server-URL").performTextInput(server.baseUrl)
            rule.onNodeWithText("Benutzername").performTextInput("demo")
            rule.onNodeWithText("Passwort").performTextInput("demo123")
            rule.onNodeWithText("Anmelden").performClick()
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("Live Tv")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Einstellungen").assertIsDisplayed()
            val stored = runBlocking { TestSupport.container.repository.currentPlaylist() }
            assertEquals("demo", stored?.xtreamUsername)
        }
    }

    @Test fun loginErrorsStoreNothing() {
        launch().use {
            rule.onNodeWithText("Anmelden").performClick()
            waitFor("Bitte Server-URL, Benutzername und Passwort ausfuellen.")
            assertTrue("no provider call for empty fields", server.actions.isEmpty())

            rule.onNodeWithText("Server-URL").performTextInput(server.baseUrl)
            rule.onNodeWithText("Benutzername").performTextInput("demo")
            rule.onNodeWithText("Passwort").performTextInput("falsch")
            rule.onNodeWithText("Anmelden").performClick()
            waitFor("Anmeldung fehlgeschlagen: Benutzername oder Passwort falsch.")
            assertTrue(shown("Playlist hinzufuegen"))
            assertTrue(runBlocking { repo.observeAllPlaylists().first() }.isEmpty())
            assertNull(runBlocking { settings.activePlaylistId.first() })
        }
    }

    @Test fun reloadSyncsActivePlaylistAndShowsToast() {
        TestSupport.login(server)
        launch().use {
            waitFor("Live TV — 7") // the Live tab's own first sync
            rule.onNodeWithText("Neu laden").performClick()
            waitFor("Aktualisierung abgeschlossen.")
            assertEquals(listOf("get_live_streams", "get_vod_streams", "get_series"),
                server.actions.filter { it.endsWith("_streams") || it == "get_series" }.drop(1))
        }
    }

    @Test fun settingsSetActiveDeleteAndSwitch() {
        val first = TestSupport.login(server, "Erste")
        TestSupport.login(server, "Zweite")
        launch().use {
            openSettings()
            rule.onNodeWithText("Erste").performScrollTo().performClick()
            until { runBlocking { settings.activePlaylistId.first() } == first.id }

            rule.onNode(hasContentDescription("Löschen") and hasParent(hasText("Zweite"))).performScrollTo().performClick()
            waitFor("Playlist wirklich löschen?")
            rule.onNodeWithText("Playlist löschen").performClick()
            until { runBlocking { repo.observeAllPlaylists().first() }.map { it.id } == listOf(first.id) }
            assertFalse(shown("Playlist wirklich löschen?"))

            switchOf("Externer Player").performScrollTo().performClick()
            until { runBlocking { settings.externalPlayerEnabled.first() } }
        }
    }

    @Test fun parentalPinSetAndRemoved() {
        TestSupport.login(server)
        launch().use {
            openSettings()
            switchOf("PIN fuer Adult-Inhalte").performScrollTo().performClick()
            waitFor("PIN einrichten")
            rule.onNodeWithText("PIN").performTextInput("12")
            rule.onNodeWithText("Übernehmen").performClick()
            waitFor("PIN muss mindestens 4 Stellen haben")
            assertFalse(SecurePrefs.hasParentalPin(TestSupport.app))

            rule.onNodeWithText("PIN").performTextReplacement("1234")
            rule.onNodeWithText("Übernehmen").performClick()
            until { runBlocking { settings.adultLockEnabled.first() } }
            assertTrue(SecurePrefs.verifyParentalPin(TestSupport.app, "1234"))

            // Turning the lock off and removing the PIN each ask for the current PIN.
            switchOf("PIN fuer Adult-Inhalte").performScrollTo().performClick()
            waitFor("PIN eingeben")
            rule.onNodeWithText("PIN").performTextInput("0000")
            rule.onNodeWithText("Übernehmen").performClick()
            waitFor("Falscher PIN")
            assertTrue(runBlocking { settings.adultLockEnabled.first() })
            rule.onNodeWithText("PIN").performTextReplacement("1234")
            rule.onNodeWithText("Übernehmen").performClick()
            until { !runBlocking { settings.adultLockEnabled.first() } } // lock off, the PIN stays
            assertTrue(SecurePrefs.hasParentalPin(TestSupport.app))
            rule.onNodeWithText("PIN entfernen").performScrollTo().performClick()
            waitFor("PIN eingeben")
            assertTrue(SecurePrefs.hasParentalPin(TestSupport.app))
            rule.onNodeWithText("PIN").performTextInput("1234")
            rule.onNodeWithText("Übernehmen").performClick()
            until { !shown("PIN entfernen") && shown("Noch kein PIN gesetzt") }
            assertFalse(SecurePrefs.hasParentalPin(TestSupport.app))
        }
    }

    @Test fun profileEditSavesAndLogoutReturnsToLogin() {
        TestSupport.login(server)
        launch().use {
            openSettings()
            rule.onNodeWithText("Playlist-Name").performScrollTo().performTextReplacement("Wohnzimmer")
            rule.onNodeWithText("Speichern").performScrollTo().performClick()
            waitFor("Gespeichert.")
            assertEquals("Wohnzimmer", runBlocking { repo.currentPlaylist() }?.name)

            rule.onNodeWithText("Abmelden").performScrollTo().performClick()
            waitFor("Playlist hinzufuegen")
            assertTrue(runBlocking { repo.observeAllPlaylists().first() }.isEmpty())
            assertNull(runBlocking { repo.currentPlaylist() })
        }
    }
}
