/*
 * Fetches a JSON version descriptor over HTTP and decodes it into UpdateInfo. check compares it
 * with the installed version code, while fetchLatest returns it unfiltered. Both run the same
 * uncached GET on the IO dispatcher and return null on any network, HTTP or parsing failure.
 */
package de.evdavio.phone.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateChecker(
    private val httpClient: OkHttpClient,
    private val json: kotlinx.serialization.json.Json,
    private val versionUrl: String = DEFAULT_URL,
) {
    /** Returns UpdateInfo if a newer version is available or the current one is below the minimum supported, null otherwise */
    suspend fun check(currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
        // noCache makes the server revalidate the response, so a cached descriptor cannot hide a
        // newer release.
        val req = Request.Builder()
            .url(versionUrl)
            .cacheControl(CacheControl.Builder().noCache().build())
            .build()
        // runCatching catches exceptions thrown by execute, mapCatching catches decoding errors,
        // and getOrNull turns both into null.
        runCatching { httpClient.newCall(req).execute() }
            .mapCatching { resp ->
                resp.use { r ->
                    if (!r.isSuccessful) return@withContext null
                    val info = json.decodeFromString(UpdateInfo.serializer(), r.body?.string() ?: return@withContext null)
                    // With 5 installed, a remote versionCode of 7 returns info. With 5 installed,
                    // remote 5 and minSupportedVersion 6 also returns info.
                    if (info.versionCode > currentVersionCode || currentVersionCode < info.minSupportedVersion) info
                    else null
                }
            }
            .getOrNull()
    }

    /** Returns the latest UpdateInfo regardless of version, null on failure */
    suspend fun fetchLatest(): UpdateInfo? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(versionUrl)
            .cacheControl(CacheControl.Builder().noCache().build())
            .build()
        runCatching { httpClient.newCall(req).execute() }
            .mapCatching { resp ->
                resp.use { r ->
                    if (!r.isSuccessful) return@withContext null
                    json.decodeFromString(UpdateInfo.serializer(), r.body?.string() ?: return@withContext null)
                }
            }
            .getOrNull()
    }

    companion object {
        const val DEFAULT_URL = "https://updates.example/firetv-version.json"
    }
}
