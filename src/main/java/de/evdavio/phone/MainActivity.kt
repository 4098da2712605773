/*
 * Starts the app. It picks the first screen from whether an active playlist exists, starts a
 * background auto-sync, and sets a dark Compose theme around the navigation graph and the update
 * check. The start route is settled before setContent, so AppNavGraph receives a fixed start
 * destination. The auto-sync only needs the shared container, which comes from the application
 * object.
 */
package de.evdavio.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController
import de.evdavio.phone.ui.navigation.AppNavGraph
import de.evdavio.phone.ui.navigation.RouteHome
import de.evdavio.phone.ui.navigation.RouteLogin
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.update.StartupUpdateCheck
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Single entry activity: hosts the navigation graph and the startup update check. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException unless the application object is a CheckTvApp; the container
        // it holds is shared by every screen.
        val container = (application as CheckTvApp).container

        // Blocks briefly for the start route; currentPlaylist moves the database read off the
        // main thread itself.
        val start = if (runBlocking { container.repository.currentPlaylist() } != null) RouteHome else RouteLogin

        // Runs in the application scope so the sync is not cancelled when the activity is
        // destroyed. A failed sync must not crash the app; it is simply retried next start.
        container.appScope.launch {
            try {
                container.repository.autoSyncIfDue(System.currentTimeMillis())
            } catch (e: CancellationException) {
                // Rethrown so that cancelling appScope still ends the coroutine instead of being
                // swallowed by the catch-all below.
                throw e
            } catch (e: Exception) {
                // Ignored: the next start tries again.
            }
        }

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = accent, onPrimary = textPrimary)) {
                Surface(modifier = Modifier.fillMaxSize(), color = bgBase, contentColor = textPrimary) {
                    // Remembered so recompositions keep the same controller and back stack.
                    val nav = rememberNavController()
                    AppNavGraph(nav, start, container)
                    StartupUpdateCheck(container)
                }
            }
        }
    }
}
