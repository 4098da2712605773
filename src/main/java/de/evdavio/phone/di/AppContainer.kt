/*
 * Builds the process-wide objects once: the database, the settings, one JSON configuration and one
 * HTTP client, all passed into the repository, which shares appScope. Update checkers are created
 * on demand with the current URL setting.
 */
package de.evdavio.phone.di

import android.content.Context
import de.evdavio.phone.data.db.CheckTvDatabase
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.data.settings.SettingsStore
import de.evdavio.phone.update.UpdateChecker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/** Manual DI container: one instance per process, built by CheckTvApp. */
class AppContainer(context: Context) {
    /** Work that must outlive a screen, such as the auto-sync at start. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val database: CheckTvDatabase = CheckTvDatabase.create(context)
    val settings = SettingsStore(context.applicationContext)
    /**
     * Lenient parsing for provider JSON: unknown keys are skipped, and a null for a field with a
     * default takes the default.
     */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * The repository's activePlaylist flow is shared in appScope, so it lives for the whole
     * process.
     */
    val repository = CheckTvRepository(database, settings, httpClient, json, appScope)

    /** The version URL is a setting, so a run can point it at its own update server. */
    suspend fun updateChecker() = UpdateChecker(httpClient, json, settings.updateUrl.first())
}
