/*
 * Describes one video-on-demand stream entry decoded with kotlinx.serialization, keeping
 * stream_id, category_id, both ratings and year as raw JsonElement values that accept any JSON
 * type.
 */
package de.evdavio.phone.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only name and stream_id must be present; other absent keys decode to null, and the JSON key year
 * fills yearRaw.
 */
@Serializable
data class XtreamVodStream(
    val name: String,
    val stream_id: JsonElement,
    val stream_icon: String? = null,
    val container_extension: String? = null,
    val category_id: JsonElement? = null,
    val rating: JsonElement? = null,
    val rating_5based: JsonElement? = null,
    @SerialName("year")
    val yearRaw: JsonElement? = null,
    val plot: String? = null,
)
