/*
 * Keeps the app's catalogue in Room and refreshes it from an Xtream provider's player API. Sync
 * methods fetch categories and streams as JSON and match them to existing rows by external id, so
 * row ids, creation times, favorites and history survive. They then upsert the result and delete
 * rows the provider dropped. Listing, favorite and history methods read only the database and map
 * entities to domain models. Every database and network call is moved to Dispatchers.IO by io. The
 * active playlist's id lives in SettingsStore: login sets it, logout clears it, and autoSyncIfDue
 * syncs whichever playlist it names.
 */
package de.evdavio.phone.data.repository

import androidx.room.withTransaction
import de.evdavio.phone.data.db.ChannelEntity
import de.evdavio.phone.data.db.CheckTvDatabase
import de.evdavio.phone.data.db.EpisodeEntity
import de.evdavio.phone.data.db.FavoriteEntity
import de.evdavio.phone.data.db.PlaylistEntity
import de.evdavio.phone.data.db.SeriesEntity
import de.evdavio.phone.data.db.VodItemEntity
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.ConnectionStatus
import de.evdavio.phone.data.model.EpgEntry
import de.evdavio.phone.data.model.Episode
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.PlaylistStats
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.data.settings.AutoSyncMode
import de.evdavio.phone.data.settings.SettingsStore
import de.evdavio.phone.data.xtream.XtreamCategory
import de.evdavio.phone.data.xtream.XtreamLiveStream
import de.evdavio.phone.data.xtream.XtreamLoginResponse
import de.evdavio.phone.data.xtream.XtreamSeries
import de.evdavio.phone.data.xtream.XtreamSeriesInfo
import de.evdavio.phone.data.xtream.XtreamShortEpg
import de.evdavio.phone.data.xtream.XtreamUrls
import de.evdavio.phone.data.xtream.XtreamVodStream
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Single source of the app's data: Room for the catalogue and history, the Xtream API for syncs. */
class CheckTvRepository(
    private val db: CheckTvDatabase,
    private val settings: SettingsStore,
    private val http: OkHttpClient,
    private val json: Json,
    scope: CoroutineScope,
) {
    /**
     * DAO handles obtained once from the database and reused by every method.
     */
    private val playlists = db.playlistDao()
    private val channels = db.channelDao()
    private val vod = db.vodDao()
    private val series = db.seriesDao()
    private val episodes = db.episodeDao()
    private val favorites = db.favoriteDao()
    private val watch = db.watchDao()

    /**
     * Recomputed whenever the stored id or the playlist table changes; shared eagerly in scope, so
     * it holds null until the first combined value arrives.
     */
    private val activePlaylist: StateFlow<Playlist?> =
        combine(settings.activePlaylistId, playlists.observeAll()) { id, all -> activePlaylist(id, all) }
            .stateIn(scope, SharingStarted.Eagerly, null)

    fun observePlaylist(): StateFlow<Playlist?> = activePlaylist

    fun observeAllPlaylists(): Flow<List<Playlist>> = PlaylistMapFlow(playlists.observeAll())

    /**
     * Reads the stored id and the table once instead of using activePlaylist, which may still hold
     * its initial null right after start; MainActivity uses this for its start route.
     */
    suspend fun currentPlaylist(): Playlist? = io { activePlaylist(settings.activePlaylistId.first(), playlists.listAll()) }

    // ----- Playlists -----

    /** Checks the credentials with player_api.php; only auth == 1 stores the playlist and makes it active. */
    suspend fun login(serverUrl: String, username: String, password: String, name: String): Playlist = io {
        if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
            throw IllegalArgumentException("Bitte Server-URL, Benutzername und Passwort ausfuellen.")
        }
        // The URL is normalized once and stored in that form, so later requests and stream URLs
        // build on the same base.
        val base = XtreamUrls.normalize(serverUrl)
        // Only network failures surface as unreachable. Any other failure, including an HTTP error
        // status or a body that is not a login response, leaves info null and ends as a failed
        // login below.
        val info = try {
            json.decodeFromString(XtreamLoginResponse.serializer(), get(base, username.trim(), password, null)).user_info
        } catch (e: IOException) {
            throw IOException("Server nicht erreichbar: ${e.message}", e)
        } catch (e: Exception) {
            null
        }
        // Anything but auth equal to 1, including a missing user_info, counts as a failed login.
        if (info?.auth != 1) throw IllegalStateException("Anmeldung fehlgeschlagen: Benutzername oder Passwort falsch.")
        // Username and name are trimmed but the password is stored as typed. An empty name falls
        // back to the username, and exp_date seconds become milliseconds, e.g. 1700000000 gives
        // 1700000000000.
        val entity = PlaylistEntity(
            name = name.trim().ifEmpty { username.trim() },
            xtreamUrl = base,
            xtreamUsername = username.trim(),
            xtreamPassword = password,
            expiresAt = info.exp_date.long()?.let { it * 1000 },
            lastSyncAt = null,
        )
        // upsert returns the row id, which becomes the active playlist and the id of the returned
        // model; lastSyncAt stays null until a sync runs.
        val id = playlists.upsert(entity)
        settings.setActivePlaylistId(id)
        entity.copy(id = id).toDomain()
    }

    /** Stores edited name, URL and credentials of a playlist. */
    suspend fun updatePlaylist(p: Playlist) = io {
        // An unknown id makes this a no-op; expiry and last sync time are kept from the stored
        // row.
        val old = playlists.getById(p.id) ?: return@io
        playlists.upsert(
            old.copy(
                name = p.name,
                xtreamUrl = XtreamUrls.normalize(p.xtreamUrl),
                xtreamUsername = p.xtreamUsername,
                xtreamPassword = p.xtreamPassword,
            ),
        )
    }

    suspend fun playlistStats(playlistId: Long) = io {
        // Movies and series reuse the filtered count with no category, an empty query and adult
        // titles included.
        PlaylistStats(
            channels = channels.countAll(playlistId),
            movies = vod.countFiltered(playlistId, null, "", false),
            series = series.countFiltered(playlistId, null, "", false),
        )
    }

    /** Favorites, history and episodes first: their deletes find the playlist's rows through the catalogue. */
    suspend fun deletePlaylist(id: Long) = io {
        // One transaction, so a failure leaves the playlist and all its rows in place rather than
        // half deleted.
        db.withTransaction {
            favorites.deleteByPlaylist(id)
            watch.deleteByPlaylist(id)
            episodes.deleteByPlaylist(id)
            channels.deleteByPlaylist(id)
            vod.deleteByPlaylist(id)
            series.deleteByPlaylist(id)
            playlists.deleteById(id)
        }
    }

    /** Removes every playlist with all its data, favorites and history, and the active id. */
    suspend fun logout() {
        // Clears every table, not only the active playlist's; the id is reset afterwards, which
        // makes activePlaylist emit null.
        io { db.clearAllTables() }
        settings.setActivePlaylistId(null)
    }

    // ----- Listings -----

    suspend fun listChannels(
        playlistId: Long,
        category: String?,
        query: String?,
        offset: Int,
        limit: Int,
        excludeAdult: Boolean = false,
        pushAdultLast: Boolean = false,
    ): PagedResult<Channel> = io {
        // The page and the total use the same filters, so the total matches what paging can reach;
        // a null query is passed as an empty string.
        PagedResult(
            channels.list(playlistId, category, query.orEmpty(), excludeAdult, pushAdultLast, limit, offset).map { it.toDomain() },
            channels.countFiltered(playlistId, category, query.orEmpty(), excludeAdult),
        )
    }

    suspend fun listVod(
        playlistId: Long,
        category: String?,
        query: String?,
        offset: Int,
        limit: Int,
        excludeAdult: Boolean,
        pushAdultLast: Boolean,
    ): PagedResult<VodItem> = io {
        // Same shape as listChannels: one page of rows plus the filtered total for the pager.
        PagedResult(
            vod.list(playlistId, category, query.orEmpty(), excludeAdult, pushAdultLast, limit, offset).map { it.toDomain() },
            vod.countFiltered(playlistId, category, query.orEmpty(), excludeAdult),
        )
    }

    suspend fun listSeries(
        playlistId: Long,
        category: String?,
        query: String?,
        offset: Int,
        limit: Int,
        excludeAdult: Boolean,
        pushAdultLast: Boolean,
    ): PagedResult<SeriesItem> = io {
        PagedResult(
            series.list(playlistId, category, query.orEmpty(), excludeAdult, pushAdultLast, limit, offset).map { it.toDomain() },
            series.countFiltered(playlistId, category, query.orEmpty(), excludeAdult),
        )
    }

    /**
     * Channel categories can be null in the table, so null and empty names are both dropped; movie
     * and series categories only drop empty ones.
     */
    suspend fun listChannelCategories(playlistId: Long) = io { channels.categories(playlistId).filterNot { it.isNullOrEmpty() }.map { it!! } }
    suspend fun listVodCategories(playlistId: Long) = io { vod.categories(playlistId).filterNot { it.isEmpty() } }
    suspend fun listSeriesCategories(playlistId: Long) = io { series.categories(playlistId).filterNot { it.isEmpty() } }

    /**
     * Favorites are stored by type and row id for all playlists. listByIds with playlistId keeps
     * only this playlist's items, and byIds restores the favorites' order.
     */
    suspend fun listFavoriteChannels(playlistId: Long) = io { byIds(favoriteIds(FavoriteType.CHANNEL), { channels.listByIds(playlistId, it) }, { it.id }).map { it.toDomain() } }
    suspend fun listFavoriteMovies(playlistId: Long) = io { byIds(favoriteIds(FavoriteType.MOVIE), { vod.listByIds(playlistId, it) }, { it.id }).map { it.toDomain() } }
    suspend fun listFavoriteSeries(playlistId: Long) = io { byIds(favoriteIds(FavoriteType.SERIES), { series.listByIds(playlistId, it) }, { it.id }).map { it.toDomain() } }

    /**
     * Scans the latest RECENT_LIMIT history rows of all types, so fewer items appear when other
     * types fill that window.
     */
    suspend fun listRecentChannels(playlistId: Long) = io { byIds(recentIds(WatchType.CHANNEL), { channels.listByIds(playlistId, it) }, { it.id }).map { it.toDomain() } }
    suspend fun listRecentMovies(playlistId: Long) = io { byIds(recentIds(WatchType.MOVIE), { vod.listByIds(playlistId, it) }, { it.id }).map { it.toDomain() } }
    suspend fun listRecentSeries(playlistId: Long) = io {
        // Episode plays count for their series: each row's seriesId is collected, and distinct
        // keeps the first occurrence of each.
        val ids = watch.recent(RECENT_LIMIT).mapNotNull { it.seriesId }.distinct()
        byIds(ids, { series.listByIds(playlistId, it) }, { it.id }).map { it.toDomain() }
    }

    suspend fun listNewMovies(playlistId: Long) = io { vod.listNew(playlistId, NEW_LIMIT).map { it.toDomain() } }
    suspend fun listNewSeries(playlistId: Long) = io { series.listNew(playlistId, NEW_LIMIT).map { it.toDomain() } }

    suspend fun getChannel(id: Long) = io { channels.get(id)?.toDomain() }
    suspend fun getVod(id: Long) = io { vod.get(id)?.toDomain() }
    suspend fun getSeries(id: Long) = io { series.get(id)?.toDomain() }
    suspend fun getEpisode(id: Long) = io { episodes.get(id)?.toDomain() }
    suspend fun listEpisodes(seriesId: Long) = io { episodes.listForSeries(seriesId).map { it.toDomain() } }

    // ----- Favorites and history -----

    /** Returns the new state: true when the item is a favorite now. */
    suspend fun toggleFavorite(type: FavoriteType, id: Long): Boolean = io {
        // Returns false after removing and true after adding, so callers can update their state
        // without a second query.
        if (favorites.isFavorite(type.name, id)) {
            favorites.delete(type.name, id); false
        } else {
            favorites.upsert(FavoriteEntity(type = type.name, itemId = id)); true
        }
    }

    suspend fun isFavorite(type: FavoriteType, id: Long) = io { favorites.isFavorite(type.name, id) }

    /** One row per item: a new play replaces the item's earlier row. */
    suspend fun recordWatch(entry: WatchEntry) = io {
        // Delete and insert share a transaction, so readers see either the old row or the new one,
        // never both or none.
        db.withTransaction {
            watch.deleteByTypeAndItem(entry.type.name, entry.itemId)
            watch.upsert(entry.copy(id = 0).toEntity())
        }
    }

    suspend fun lastWatchFor(type: WatchType, id: Long) = io { watch.lastFor(type.name, id)?.toDomain() }
    suspend fun lastWatchForSeries(seriesId: Long) = io { watch.lastForSeries(seriesId)?.toDomain() }
    /**
     * removeWatchEntry drops one item's row; removeSeriesFromHistory drops every row tagged with
     * the series.
     */
    suspend fun removeWatchEntry(type: WatchType, id: Long) = io { watch.deleteByTypeAndItem(type.name, id) }
    suspend fun removeSeriesFromHistory(seriesId: Long) = io { watch.deleteAllForSeries(seriesId) }

    // ----- Provider calls -----

    /** Active and allowed connections from user_info; null when unknown or unreachable. */
    suspend fun connectionStatus(): ConnectionStatus? {
        // Resolved before io, since currentPlaylist switches to IO itself.
        val p = currentPlaylist() ?: return null
        return io {
            runCatching {
                // A null action sends only the credentials, and the body is decoded as the same
                // login response that login reads.
                val info = json.decodeFromString(XtreamLoginResponse.serializer(), get(p, null)).user_info
                // Providers name the field either way, and active_cons wins when both are present.
                // Any failure, including a body that does not decode, makes the result null.
                val active = (info.active_cons ?: info.active_connections).int()
                val max = info.max_connections.int()
                if (active != null && max != null) ConnectionStatus(active, max) else null
            }.getOrNull()
        }
    }

    suspend fun syncLive(p: Playlist) = io {
        val cats = categories(p, "get_live_categories")
        // Duplicate stream ids keep their first entry; streams without an id collapse into one
        // entry with an empty external id.
        val streams = decode<List<XtreamLiveStream>>(p, "get_live_streams").distinctBy { it.stream_id.str() }
        // Maps each existing external id to its row id, so re-synced channels keep their id and
        // the favorites and history pointing at it.
        val known = channels.externalIdMap(p.id).associate { it.externalId to it.id }
        channels.upsertAll(
            streams.mapIndexed { i, s ->
                val ext = s.stream_id.str().orEmpty()
                // position is the index in the provider's list, so the stored order follows the
                // provider's; a stream whose category id is missing or unknown gets a null
                // category.
                ChannelEntity(
                    id = known[ext] ?: 0, playlistId = p.id, externalId = ext, name = s.name,
                    category = cats[s.category_id.str()], logoUrl = s.stream_icon?.ifBlank { null },
                    streamUrl = XtreamUrls.liveStreamUrl(p.xtreamUrl, p.xtreamUsername, p.xtreamPassword, ext),
                    epgChannelId = s.epg_channel_id, position = i,
                )
            },
        )
        // Channels the provider no longer lists are deleted in chunks of at most CHUNK external
        // ids.
        dropped(known.keys, streams.map { it.stream_id.str() }).forEach { channels.deleteByExternalIds(p.id, it) }
        // Recorded only after the upsert and deletes succeed; an exception leaves the old sync
        // time.
        playlists.touchSync(p.id, System.currentTimeMillis())
    }

    suspend fun syncVod(p: Playlist) = io {
        // One timestamp serves both as createdAt for new rows and as the sync time.
        val now = System.currentTimeMillis()
        val cats = categories(p, "get_vod_categories")
        val streams = decode<List<XtreamVodStream>>(p, "get_vod_streams").distinctBy { it.stream_id.str() }
        val known = vod.externalIdMap(p.id).associate { it.externalId to it.id }
        // Existing createdAt values are read back in chunks, so a known movie keeps the time it
        // first appeared while new ones get now.
        val created = known.values.chunked(CHUNK).flatMap { vod.listByIds(p.id, it) }.associate { it.id to it.createdAt }
        vod.upsertAll(
            streams.map { s ->
                val ext = s.stream_id.str().orEmpty()
                val id = known[ext] ?: 0
                // A missing container extension falls back to mp4. The year takes the first four
                // characters, e.g. 2019-05-01 becomes 2019, and anything not numeric becomes null.
                VodItemEntity(
                    id = id, playlistId = p.id, externalId = ext, name = s.name,
                    category = cats[s.category_id.str()], posterUrl = s.stream_icon?.ifBlank { null },
                    streamUrl = XtreamUrls.vodStreamUrl(p.xtreamUrl, p.xtreamUsername, p.xtreamPassword, ext, s.container_extension ?: "mp4"),
                    rating = s.rating.double(), year = s.yearRaw.str()?.take(4)?.toIntOrNull(), plot = s.plot,
                    createdAt = created[id] ?: now,
                )
            },
        )
        dropped(known.keys, streams.map { it.stream_id.str() }).forEach { vod.deleteByExternalIds(p.id, it) }
        playlists.touchSync(p.id, now)
    }

    suspend fun syncSeriesIndex(p: Playlist) = io {
        val now = System.currentTimeMillis()
        val cats = categories(p, "get_series_categories")
        // Same flow as syncVod, but for the series index only; episodes are fetched per series by
        // loadEpisodes.
        val items = decode<List<XtreamSeries>>(p, "get_series").distinctBy { it.series_id.str() }
        val known = series.externalIdMap(p.id).associate { it.externalId to it.id }
        val created = known.values.chunked(CHUNK).flatMap { series.listByIds(p.id, it) }.associate { it.id to it.createdAt }
        series.upsertAll(
            items.map { s ->
                val ext = s.series_id.str().orEmpty()
                val id = known[ext] ?: 0
                SeriesEntity(
                    id = id, playlistId = p.id, externalId = ext, name = s.name,
                    category = cats[s.category_id.str()], posterUrl = s.cover?.ifBlank { null },
                    rating = s.rating.double(), year = s.yearRaw.str()?.take(4)?.toIntOrNull(), plot = s.plot,
                    createdAt = created[id] ?: now,
                )
            },
        )
        dropped(known.keys, items.map { it.series_id.str() }).forEach { series.deleteByExternalIds(p.id, it) }
        playlists.touchSync(p.id, now)
    }

    /** Loads a series' episodes from get_series_info; a (season, episode) keeps its row id across loads. */
    suspend fun loadEpisodes(item: SeriesItem): List<Episode> = io {
        // An unknown playlist yields an empty list without a request.
        val p = playlists.getById(item.playlistId)?.toDomain() ?: return@io emptyList()
        val info = decode<XtreamSeriesInfo>(p, "get_series_info", "series_id" to item.externalId)
        // Row ids are keyed by (season, episode), so a reloaded episode reuses its id even if the
        // provider changed its external id.
        val known = episodes.seasonEpisodeMap(item.id).associate { (it.season to it.episode) to it.id }
        val rows = info.episodes.orEmpty().flatMap { (seasonKey, list) ->
            list.map { e ->
                val season = seasonKey.toIntOrNull() ?: 0
                // Season keys that are not numbers become season 0, and a missing episode number
                // becomes 0.
                val number = e.episode_num.int() ?: 0
                val ext = e.id.str().orEmpty()
                EpisodeEntity(
                    id = known[season to number] ?: 0, seriesId = item.id, externalId = ext,
                    season = season, episode = number, title = e.title,
                    streamUrl = XtreamUrls.seriesStreamUrl(p.xtreamUrl, p.xtreamUsername, p.xtreamPassword, ext, e.container_extension ?: "mp4"),
                    plot = e.info?.plot, durationSec = e.info?.duration_secs.int(),
                )
            }
        }
        // Delete and re-insert in one transaction: episodes the provider dropped disappear, and
        // kept ones return under their old ids.
        db.withTransaction {
            episodes.deleteAllForSeries(item.id)
            episodes.upsertAll(rows)
        }
        // Read back from the table, so the result carries the final row ids in the DAO's order.
        episodes.listForSeries(item.id).map { it.toDomain() }
    }

    /** The provider's short EPG of a channel; title and description arrive base64-encoded. */
    suspend fun shortEpg(channel: Channel): List<EpgEntry> = io {
        val p = playlists.getById(channel.playlistId)?.toDomain() ?: return@io emptyList()
        // Timestamps arrive in epoch seconds and are multiplied by 1000; a missing title becomes
        // an empty string while a missing description stays null.
        decode<XtreamShortEpg>(p, "get_short_epg", "stream_id" to channel.externalId).epg_listings.map {
            EpgEntry(
                title = base64(it.title).orEmpty(),
                description = base64(it.description),
                startMs = it.start_timestamp.long()?.let { s -> s * 1000 },
                endMs = it.stop_timestamp.long()?.let { s -> s * 1000 },
            )
        }
    }

    /** Syncs the active playlist when the chosen interval has passed since the last auto-sync. */
    suspend fun autoSyncIfDue(now: Long): Boolean {
        val mode = settings.autoSyncMode.first()
        // Example with assumed numbers: a last auto-sync at 1000 and an interval of 3600000 is due
        // again from 3601000 on. OFF never syncs.
        if (mode == AutoSyncMode.OFF || now - settings.lastAutoSyncAt.first() < mode.intervalMs) return false
        val p = currentPlaylist() ?: return false
        // The three syncs run in order and any exception propagates. lastAutoSyncAt is only
        // written after all of them, so a failed run is tried again at the next start.
        syncLive(p)
        syncVod(p)
        syncSeriesIndex(p)
        settings.setLastAutoSyncAt(now)
        return true
    }

    // ----- Helpers -----

    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    private suspend fun favoriteIds(type: FavoriteType) = favorites.byType(type.name).map { it.itemId }

    private suspend fun recentIds(type: WatchType) =
        watch.recent(RECENT_LIMIT).filter { it.type == type.name }.map { it.itemId }.distinct()

    /** Loads rows for ids in chunks and returns them in the order of ids. */
    private suspend fun <T> byIds(ids: List<Long>, load: suspend (List<Long>) -> List<T>, idOf: (T) -> Long): List<T> {
        // Example: ids [3, 1, 7] may load as rows 1 and 3 in any order. Mapping back through ids
        // gives 3 then 1, and 7, with no row, is left out.
        val rows = ids.chunked(CHUNK).flatMap { load(it) }.associateBy(idOf)
        return ids.mapNotNull { rows[it] }
    }

    /**
     * Example: known {a, b, c} and current [a, null, c] give [[b]]; null ids from the provider are
     * ignored.
     */
    private fun dropped(known: Set<String>, current: List<String?>): List<List<String>> =
        (known - current.filterNotNull().toSet()).toList().chunked(CHUNK)

    /**
     * Maps category id to name. Categories without a name are dropped, and a duplicate id keeps
     * the last name.
     */
    private fun categories(p: Playlist, action: String): Map<String?, String> =
        decode<List<XtreamCategory>>(p, action)
            .mapNotNull { c -> c.category_name?.let { c.category_id.str() to it } }
            .toMap()

    private inline fun <reified T> decode(p: Playlist, action: String, vararg params: Pair<String, String>): T =
        json.decodeFromString<T>(get(p, action, *params))

    /**
     * Blocking call; every caller runs it inside io.
     */
    private fun get(p: Playlist, action: String?, vararg params: Pair<String, String>) =
        get(p.xtreamUrl, p.xtreamUsername, p.xtreamPassword, action, *params)

    private fun get(base: String, username: String, password: String, action: String?, vararg params: Pair<String, String>): String {
        // The credentials, the action when given and the extra parameters are added as encoded
        // query parameters to the URL from XtreamUrls.playerApi.
        val url = XtreamUrls.playerApi(base).toHttpUrl().newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .apply { if (action != null) addQueryParameter("action", action) }
            .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        // use closes the response on every path. A non-2xx status throws IllegalStateException and
        // a missing body throws IOException.
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code} von ${url.host}")
            return r.body?.string() ?: throw IOException("Leere Antwort von ${url.host}")
        }
    }

    /**
     * Decoding uses the basic Base64 alphabet; text that fails to decode is returned unchanged
     * instead of being dropped.
     */
    private fun base64(s: String?): String? =
        s?.let { runCatching { String(Base64.getDecoder().decode(it.trim()), Charsets.UTF_8) }.getOrDefault(it) }

    /**
     * Accepts strings and numbers alike, trims them, and treats empty text, JSON null and
     * non-primitive values as null.
     */
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null }
    /**
     * Parsed as a double first, so "12.9" gives 12 and "1.7E9" gives 1700000000.
     */
    private fun JsonElement?.long(): Long? = str()?.toDoubleOrNull()?.toLong()
    private fun JsonElement?.int(): Int? = long()?.toInt()
    private fun JsonElement?.double(): Double? = str()?.toDoubleOrNull()

    private companion object {
        /** Ids per query, within SQLite's bound-variable limit. */
        const val CHUNK = 500
        // History rows read for the recent lists, across all types.
        const val RECENT_LIMIT = 200
        // Maximum rows in the new-movie and new-series lists.
        const val NEW_LIMIT = 100
    }
}
