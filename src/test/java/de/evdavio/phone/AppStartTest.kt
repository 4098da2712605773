package de.evdavio.phone

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import de.evdavio.phone.stubs.XtreamStubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    // Effects resume on the main thread, as they do in the app (navigation needs it).
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private val server = XtreamStubServer().start()

    @Before fun setUp() { TestSupport.clearSettings() }
    @After fun tearDown() { server.stop() }

    @Test fun loginFromLauncherOpensHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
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
}
