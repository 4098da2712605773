/*
 * Gives Robolectric tests the application's container, a way to empty the persisted settings, a
 * blocking login against a stub server, and a wait that drives the main looper between checks;
 * login goes through the real repository, so tests that read the current playlist call it first.
 */
package de.evdavio.phone

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.settings.dataStore
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.stubs.XtreamStubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared test setup: the app's container, a clean settings store, a logged-in stub playlist. */
object TestSupport {
    val app: CheckTvApp get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container

    /** The DataStore outlives a Robolectric test in its process-wide delegate, so each test starts it empty. */
    fun clearSettings() { runBlocking { app.dataStore.edit { it.clear() } } }

    fun login(server: XtreamStubServer, name: String = "Test"): Playlist =
        runBlocking { container.repository.login(server.baseUrl, server.username, server.password, name) }

    /** Lets the main looper and background work run until [done] holds. */
    fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            // idleFor moves the looper's own clock on by 50 ms each round, so delayed main-thread
            // work comes due while only about 10 ms of real time passes per round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
