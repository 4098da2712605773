// Start runner (not a test): starts the stub provider and runs the app's launcher activity under
// Robolectric, the host here. Run with: mvn -B -ntp test -Dtest=StartApp -DredirectTestOutput=false
package de.evdavio.phone.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import de.evdavio.phone.MainActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)

    @Test fun start() {
        val server = XtreamStubServer(System.getProperty("stub.port", "0").toInt()).start()
        println("Stub provider: ${server.baseUrl}  user: ${server.username}  password: ${server.password}")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                printScreen("Start")
                rule.onNodeWithText("Server-URL").performTextInput(server.baseUrl)
                rule.onNodeWithText("Benutzername").performTextInput(server.username)
                rule.onNodeWithText("Passwort").performTextInput(server.password)
                rule.onNodeWithText("Anmelden").performClick()
                rule.waitUntil(20_000) { rule.onAllNodes(hasText("Tagesschau 24")).fetchSemanticsNodes().isNotEmpty() }
                printScreen("Home")
                scenario.onActivity { screenshot(it.window.decorView) }
            }
        } finally {
            server.stop()
        }
    }

    private fun printScreen(name: String) {
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.toList()
        }
        println("== $name screen: " + texts.joinToString(" | "))
    }

    /** Native graphics exist for x86_64 only; elsewhere the run prints the texts alone. */
    private fun screenshot(view: android.view.View) {
        shadowOf(Looper.getMainLooper()).idle()
        val png = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        runCatching {
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        }.onFailure { println("No screenshot on this machine: $it") }
    }
}
