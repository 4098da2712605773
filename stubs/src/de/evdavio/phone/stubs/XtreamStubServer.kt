// Stand-in Xtream-Codes provider for tests and local runs: a small HTTP server on 127.0.0.1 serving the catalogue
// in the classpath resource "xtream-catalog.json". A replacement for testing, not a real service.
package de.evdavio.phone.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Serves player_api.php and the /live, /movie, /series stream paths from a mutable in-memory catalogue. */
class XtreamStubServer(port: Int = 0, catalogResource: String = "xtream-catalog.json") {
    private class Category(val id: String, val name: String)
    private class Channel(val id: Long, val idAsText: Boolean, val name: String, val categoryId: String,
                          val epgId: String, val programmes: List<Pair<String, String>>)
    private class Movie(val id: Long, val idAsText: Boolean, val name: String, val categoryId: String, val year: String,
                        val rating: String, val ext: String, val added: Long, val plot: String)
    private class Episode(val id: String, val season: Int, val num: Int, val title: String, val ext: String,
                          val plot: String, val durationSecs: Int)
    private class Series(val id: Long, val name: String, val categoryId: String, val year: String, val rating: String,
                         val plot: String, val seasons: Map<Int, List<Episode>>)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "xtream-stub").apply { isDaemon = true } }

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    val username: String
    val password: String
    var activeConnections: Int
    var maxConnections: Int
    /** Account expiry, epoch seconds. */
    var expDate: Long
    var status = "Active"
    /** Time source for the EPG, epoch milliseconds. */
    var clock: () -> Long = System::currentTimeMillis

    /** Every player_api.php action requested, in order ("" for the login call without action). */
    val actions: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val counter = AtomicInteger()
    /** Number of HTTP requests received, any path. */
    val requestCount: Int get() = counter.get()

    private val liveCategories: List<Category>
    private val vodCategories: List<Category>
    private val seriesCategories: List<Category>
    private val channels = mutableListOf<Channel>()
    private val movies = mutableListOf<Movie>()
    private val series = mutableListOf<Series>()

    init {
        val text = resource(catalogResource).toString(Charsets.UTF_8)
        val root = Json.parseToJsonElement(text).jsonObject
        val user = root.obj("user")
        username = user.str("username")
        password = user.str("password")
        activeConnections = user.getValue("active_cons").jsonPrimitive.int
        maxConnections = user.getValue("max_connections").jsonPrimitive.int
        expDate = user.getValue("exp_date").jsonPrimitive.long
        val cats = root.obj("categories")
        fun categories(kind: String) = cats.getValue(kind).jsonArray.map { Category(it.jsonObject.str("id"), it.jsonObject.str("name")) }
        liveCategories = categories("live")
        vodCategories = categories("vod")
        seriesCategories = categories("series")
        root.getValue("live").jsonArray.map { it.jsonObject }.mapTo(channels) { c ->
            val programmes = c.getValue("programmes").jsonArray.map { p -> p.jsonArray.let { it[0].text to it[1].text } }
            Channel(c.id, c.idAsText, c.str("name"), c.str("cat"), c.str("epg"), programmes)
        }
        root.getValue("vod").jsonArray.map { it.jsonObject }.mapTo(movies) { m ->
            Movie(m.id, m.idAsText, m.str("name"), m.str("cat"), m.str("year"), m.str("rating"), m.str("ext"),
                m.getValue("added").jsonPrimitive.long, m.str("plot"))
        }
        root.getValue("series").jsonArray.map { it.jsonObject }.mapTo(series) { s ->
            val name = s.str("name")
            val seasons = s.obj("seasons").entries.associate { (season, list) ->
                val n = season.toInt()
                n to list.jsonArray.mapIndexed { i, e ->
                    val ep = e.jsonObject
                    Episode(ep.str("id"), n, i + 1, ep.str("title"), ep["ext"]?.text ?: "mp4",
                        ep["plot"]?.text ?: "$name, Staffel $n, Folge ${i + 1}.", ep.getValue("dur").jsonPrimitive.int)
                }
            }
            Series(s.id, name, s.str("cat"), s.str("year"), s.str("rating"), s.str("plot"), seasons)
        }
        http.executor = executor
        http.createContext("/") { ex -> handle(ex) }
    }

    fun start() = apply { http.start() }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    // ---- catalogue changes, for re-sync tests ----

    fun removeVod(streamId: Long): Boolean = synchronized(this) { movies.removeIf { it.id == streamId } }

    fun addVod(id: Long, name: String, categoryId: String, year: String = "2024", rating: String = "6.0", ext: String = "mp4") {
        synchronized(this) { movies += Movie(id, false, name, categoryId, year, rating, ext, clock() / 1000, "$name.") }
    }

    fun removeLiveStream(id: Long): Boolean = synchronized(this) { channels.removeIf { it.id == id } }

    fun addLiveStream(id: Long, name: String, categoryId: String, programmes: List<String> = listOf("Programm 1", "Programm 2", "Programm 3")) {
        synchronized(this) { channels += Channel(id, false, name, categoryId, "", programmes.map { it to "$it auf $name." }) }
    }

    fun removeSeries(id: Long): Boolean = synchronized(this) { series.removeIf { it.id == id } }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        counter.incrementAndGet()
        try {
            val path = ex.requestURI.path
            val seg = path.trim('/').split('/')
            when {
                path == "/player_api.php" -> api(ex, params(ex))
                seg.size == 4 && seg[0] in setOf("live", "movie", "series") -> stream(ex, seg)
                seg.size == 3 && seg[0] == "images" -> ex.send(200, PNG, "image/png")
                else -> ex.send(404, "Not Found".toByteArray(), "text/plain")
            }
        } catch (e: Exception) {
            runCatching { ex.send(500, e.toString().toByteArray(), "text/plain") }
        } finally {
            ex.close()
        }
    }

    private fun params(ex: HttpExchange): Map<String, String> {
        fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
        return ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
    }

    private fun api(ex: HttpExchange, p: Map<String, String>) {
        val action = p["action"].orEmpty()
        actions += action
        if (p["username"] != username || p["password"] != password) {
            val denied = buildJsonObject { putJsonObject("user_info") { put("auth", 0) } }
            return ex.json(if (action.isEmpty()) 200 else 401, denied)
        }
        val category = p["category_id"]?.takeIf { it.isNotEmpty() }
        val result: JsonElement = when (action) {
            "" -> login()
            "get_live_categories" -> categoriesJson(liveCategories)
            "get_vod_categories" -> categoriesJson(vodCategories)
            "get_series_categories" -> categoriesJson(seriesCategories)
            "get_live_streams" -> numbered(snapshot(channels), category, { it.categoryId }, ::channelJson)
            "get_vod_streams" -> numbered(snapshot(movies), category, { it.categoryId }, ::movieJson)
            "get_series" -> numbered(snapshot(series), category, { it.categoryId }, ::seriesJson)
            "get_series_info" -> seriesInfo(p["series_id"]?.toLongOrNull())
            "get_short_epg" -> shortEpg(p["stream_id"]?.toLongOrNull(), p["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 3)
            else -> return ex.json(400, buildJsonObject { put("error", "unknown action $action") })
        }
        ex.json(200, result)
    }

    private fun login() = buildJsonObject {
        putJsonObject("user_info") {
            put("username", username)
            put("password", password)
            put("message", "")
            put("auth", 1)
            put("status", status)
            put("exp_date", expDate.toString())
            put("is_trial", "0")
            put("active_cons", activeConnections.toString())
            // created_at is not kept anywhere but always derived as one year (365 × 86400 =
            // 31,536,000 s) before expDate; e.g. expDate 1,000,000,000 gives "968464000". On a
            // real provider the creation date is stored and does not move with the expiry date.
            put("created_at", (expDate - 365L * 86400).toString())
            put("max_connections", maxConnections.toString())
            // Lists ts and m3u8 as allowed output formats, but stream() accepts live channels only
            // with the .ts extension, so a live .m3u8 request gets 404 here, while a real Xtream
            // provider that lists m3u8 answers it with an HLS playlist.
            putJsonArray("allowed_output_formats") { add(JsonPrimitive("ts")); add(JsonPrimitive("m3u8")) }
        }
        putJsonObject("server_info") {
            put("url", "127.0.0.1")
            put("port", port.toString())
            put("https_port", "")
            put("server_protocol", "http")
            put("timezone", ZONE.id)
            // timestamp_now comes from the settable clock rather than the wall clock, so tests can
            // shift the provider's time; a real provider reports its own current time.
            put("timestamp_now", clock() / 1000)
        }
    }

    private fun categoriesJson(list: List<Category>) = buildJsonArray {
        list.forEach { c -> add(buildJsonObject { put("category_id", c.id); put("category_name", c.name); put("parent_id", 0) }) }
    }

    private fun <T> snapshot(list: List<T>): List<T> = synchronized(this) { list.toList() }

    /** Numbers items by their position in the whole list (as providers do), then filters by category. */
    private fun <T> numbered(all: List<T>, category: String?, cat: (T) -> String, json: (Int, T) -> JsonObject) = buildJsonArray {
        all.forEachIndexed { i, item -> if (category == null || cat(item) == category) add(json(i + 1, item)) }
    }

    private fun channelJson(num: Int, c: Channel) = buildJsonObject {
        put("num", num)
        put("name", c.name)
        put("stream_type", "live")
        put("stream_id", id(c.id, c.idAsText))
        put("stream_icon", "$baseUrl/images/live/${c.id}.png")
        put("epg_channel_id", c.epgId.ifEmpty { null })
        put("added", "1735689600")
        put("category_id", c.categoryId)
        // Every channel reports tv_archive 0, so catch-up is never offered here; a real provider
        // sets it per channel.
        put("tv_archive", 0)
    }

    private fun movieJson(num: Int, m: Movie) = buildJsonObject {
        put("num", num)
        put("name", m.name)
        put("stream_type", "movie")
        put("stream_id", id(m.id, m.idAsText))
        put("stream_icon", "$baseUrl/images/movie/${m.id}.png")
        put("rating", m.rating)
        put("rating_5based", fiveBased(m.rating))
        put("year", m.year)
        put("added", m.added.toString())
        put("category_id", m.categoryId)
        put("container_extension", m.ext)
        put("plot", m.plot)
    }

    private fun seriesJson(num: Int, s: Series) = buildJsonObject {
        put("num", num)
        put("name", s.name)
        put("series_id", s.id)
        put("cover", "$baseUrl/images/series/${s.id}.png")
        put("plot", s.plot)
        put("year", s.year)
        put("rating", s.rating)
        put("rating_5based", fiveBased(s.rating))
        put("category_id", s.categoryId)
    }

    private fun seriesInfo(id: Long?): JsonObject {
        val s = snapshot(series).find { it.id == id }
            ?: return buildJsonObject { putJsonObject("info") {}; putJsonObject("episodes") {} }
        return buildJsonObject {
            putJsonArray("seasons") {
                s.seasons.forEach { (n, eps) ->
                    add(buildJsonObject { put("season_number", n); put("name", "Staffel $n"); put("episode_count", eps.size) })
                }
            }
            putJsonObject("info") {
                put("name", s.name)
                put("cover", "$baseUrl/images/series/${s.id}.png")
                put("plot", s.plot)
                put("year", s.year)
                put("rating", s.rating)
                put("category_id", s.categoryId)
            }
            putJsonObject("episodes") {
                s.seasons.forEach { (n, eps) ->
                    putJsonArray(n.toString()) {
                        eps.forEach { e ->
                            add(buildJsonObject {
                                put("id", e.id)
                                put("episode_num", e.num)
                                put("title", e.title)
                                put("container_extension", e.ext)
                                put("season", e.season)
                                putJsonObject("info") { put("plot", e.plot); put("duration_secs", e.durationSecs) }
                            })
                        }
                    }
                }
            }
        }
    }

    /** The programme running now plus the following ones, one hour each, aligned to the hour; titles cycle through the channel's list. */
    private fun shortEpg(streamId: Long?, limit: Int): JsonObject {
        val c = snapshot(channels).find { it.id == streamId }
        // The guide is made up from the clock rather than stored: the start is the current hour,
        // floored. E.g. a clock of 7,250,000 ms gives 7,250 s and an hour of 7,200, and limit
        // entries follow one hour apart. A real provider returns the guide entries it has stored.
        val hour = clock() / 1000 / 3600 * 3600
        return buildJsonObject {
            putJsonArray("epg_listings") {
                if (c != null && c.programmes.isNotEmpty()) repeat(limit) { i ->
                    val (title, description) = c.programmes[i % c.programmes.size]
                    val start = hour + i * 3600L
                    add(buildJsonObject {
                        put("id", "${c.id}${start / 3600}")
                        put("epg_id", "1")
                        put("title", b64(title))
                        put("lang", "de")
                        put("start", TIME.format(Instant.ofEpochSecond(start)))
                        put("end", TIME.format(Instant.ofEpochSecond(start + 3600)))
                        put("description", b64(description))
                        put("channel_id", c.epgId)
                        put("start_timestamp", start.toString())
                        put("stop_timestamp", (start + 3600).toString())
                    })
                }
            }
        }
    }

    private fun stream(ex: HttpExchange, seg: List<String>) {
        val (kind, user, pass, file) = seg
        val id = file.substringBeforeLast('.')
        val ext = file.substringAfterLast('.', "")
        val known = user == username && pass == password && when (kind) {
            "live" -> ext == "ts" && snapshot(channels).any { it.id.toString() == id }
            "movie" -> snapshot(movies).any { it.id.toString() == id && it.ext == ext }
            else -> snapshot(series).any { s -> s.seasons.values.flatten().any { it.id == id && it.ext == ext } }
        }
        when {
            !known -> ex.send(404, "Not Found".toByteArray(), "text/plain")
            // A live request gets the fixed 20-second TS resource as one response with a
            // Content-Length, and then the exchange closes; a real provider's live URL keeps
            // sending MPEG-TS for as long as the client reads.
            kind == "live" -> ex.send(200, TS, "video/mp2t")
            else -> ex.send(200, MP4, if (ext == "mkv") "video/x-matroska" else "video/mp4")
        }
    }

    private fun HttpExchange.json(code: Int, body: JsonElement) = send(code, body.toString().toByteArray(), "application/json; charset=utf-8")

    private fun HttpExchange.send(code: Int, body: ByteArray, type: String) {
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(code, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    companion object {
        private val ZONE: ZoneId = ZoneId.of("Europe/Berlin")
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE)

        /** The /live streams: stubs/data/sample-live.ts, 20 s of silence, mono AAC at 8 kHz / 8 kbit/s in MPEG-TS,
         *  made once with ffmpeg 5.1: `ffmpeg -f lavfi -i anullsrc=r=8000:cl=mono -t 20 -c:a aac -b:a 8k -f mpegts sample-live.ts`. */
        private val TS = resource("sample-live.ts")
        /** The /movie and /series streams: stubs/data/sample-media.mp4, 200 s of silence, mono AAC at 8 kHz / 8 kbit/s
         *  (no decoder is needed to play it under Robolectric), made once with ffmpeg 5.1:
         *  `ffmpeg -f lavfi -i anullsrc=r=8000:cl=mono -t 200 -c:a aac -b:a 8k -movflags +faststart sample-media.mp4`). */
        private val MP4 = resource("sample-media.mp4")
        /** A 1x1 transparent PNG for every icon. */
        private val PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")

        private val JsonElement.text get() = jsonPrimitive.content
        private fun JsonObject.str(key: String) = getValue(key).text
        private fun JsonObject.obj(key: String) = getValue(key).jsonObject
        private val JsonObject.id get() = getValue("id").text.toLong()
        private val JsonObject.idAsText get() = getValue("id").jsonPrimitive.isString
        private fun id(value: Long, asText: Boolean) = if (asText) JsonPrimitive(value.toString()) else JsonPrimitive(value)
        private fun fiveBased(rating: String) = ((rating.toDoubleOrNull() ?: 0.0) * 50).roundToInt() / 100.0
        private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

        /** Starts the stub on args[0] (default 8080) and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = XtreamStubServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("Xtream stub (test stand-in) at ${server.baseUrl}  user=${server.username}  password=${server.password}")
            Thread.currentThread().join()
        }
    }
}

/** The bytes of a classpath resource of the stubs (stubs/data). */
internal fun resource(name: String): ByteArray =
    checkNotNull(XtreamStubServer::class.java.classLoader.getResourceAsStream(name)) { "$name not on classpath" }.use { it.readBytes() }
