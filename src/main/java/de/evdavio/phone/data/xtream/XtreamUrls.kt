/*
 * Turns a server address and credentials into Xtream endpoint URLs; each builder runs normalize
 * first, and only username and password are encoded, while ids and extensions are inserted raw.
 */
package de.evdavio.phone.data.xtream

import java.net.URLEncoder

/** Builds Xtream URLs from a server base URL + credentials. */
object XtreamUrls {

    /** Normalises the base URL: prefixes http:// if scheme missing, strips trailing slashes. */
    fun normalize(rawUrl: String): String {
        var url = rawUrl.trim()
        // Blank input throws IllegalStateException through error(), from every builder.
        if (url.isEmpty()) error("URL ist leer")
        if (!url.matches(Regex("^https?://.*", RegexOption.IGNORE_CASE))) {
            url = "http://$url"
        }
        return url.trimEnd('/')
    }

    fun playerApi(baseUrl: String): String = normalize(baseUrl) + "/player_api.php"

    /**
     * Live streams always use the .ts extension; VOD and series default to mp4.
     */
    fun liveStreamUrl(baseUrl: String, username: String, password: String, streamId: String): String =
        normalize(baseUrl) + "/live/${enc(username)}/${enc(password)}/${streamId}.ts"

    fun vodStreamUrl(
        baseUrl: String,
        username: String,
        password: String,
        streamId: String,
        ext: String = "mp4",
    ): String = normalize(baseUrl) + "/movie/${enc(username)}/${enc(password)}/${streamId}.$ext"

    fun seriesStreamUrl(
        baseUrl: String,
        username: String,
        password: String,
        episodeId: String,
        ext: String = "mp4",
    ): String = normalize(baseUrl) + "/series/${enc(username)}/${enc(password)}/${episodeId}.$ext"

    /**
     * Form encoding: a space becomes "+" and "@" becomes "%40".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
