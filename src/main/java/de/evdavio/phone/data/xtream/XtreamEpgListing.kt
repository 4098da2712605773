package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One short-EPG entry. title and description arrive base64-encoded; the timestamps are epoch
 * seconds, as a JSON string or number.
 */
@Serializable
data class XtreamEpgListing(
    val title: String? = null,
    val description: String? = null,
    val start_timestamp: JsonElement? = null,
    val stop_timestamp: JsonElement? = null,
)
