/*
 * Holds one series episode decoded from JSON by kotlinx.serialization.
 */
package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * id and episode_num stay raw JsonElement, so any JSON value decodes; a missing title fails
 * decoding.
 */
@Serializable
data class XtreamSeriesEpisode(
    val id: JsonElement,
    val episode_num: JsonElement,
    val title: String,
    val container_extension: String? = null,
    val info: XtreamEpisodeMeta? = null,
)
