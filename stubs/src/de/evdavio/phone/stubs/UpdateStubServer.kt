// Stand-in for the app's update server, for tests and local runs: serves /version.json and /app.apk on 127.0.0.1.
// A replacement for testing, not a real service; the APK is a placeholder from the classpath resource "update-sample.apk".
package de.evdavio.phone.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UpdateStubServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "update-stub").apply { isDaemon = true } }

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val versionUrl: String get() = "$baseUrl/version.json"
    val apkUrl: String get() = "$baseUrl/app.apk"

    var versionCode: Int = 2
    var versionName: String = "1.1"
    var minSupportedVersion: Int = 0
    var forceUpdate: Boolean = false
    var releaseNotes: String? = "Fehlerbehebungen und Verbesserungen."
    /** Bytes served at /app.apk; defaults to the resource "update-sample.apk". */
    var apkBytes: ByteArray = resource("update-sample.apk")

    /** Paths requested, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        http.executor = executor
        http.createContext("/") { ex -> handle(ex) }
    }

    fun start() = apply { http.start() }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += path
        try {
            when (path) {
                "/version.json" -> ex.send(200, versionJson().toByteArray(), "application/json; charset=utf-8")
                "/app.apk" -> ex.send(200, apkBytes, "application/vnd.android.package-archive")
                else -> ex.send(404, "Not Found".toByteArray(), "text/plain")
            }
        } catch (e: Exception) {
            runCatching { ex.send(500, e.toString().toByteArray(), "text/plain") }
        } finally {
            ex.close()
        }
    }

    private fun versionJson() = buildJsonObject {
        put("versionCode", versionCode)
        put("versionName", versionName)
        put("apkUrl", apkUrl)
        put("releaseNotes", releaseNotes)
        put("minSupportedVersion", minSupportedVersion)
        put("forceUpdate", forceUpdate)
    }.toString()

    private fun HttpExchange.send(code: Int, body: ByteArray, type: String) {
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(code, body.size.toLong()) // fixed length: sets Content-Length, so downloads know the total
        responseBody.use { it.write(body) }
    }

    companion object {
        /** Starts the stub on args[0] (default 8081) and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = UpdateStubServer(args.firstOrNull()?.toInt() ?: 8081).start()
            println("Update stub (test stand-in) at ${server.versionUrl}")
            Thread.currentThread().join()
        }
    }
}
