/*
 * Optional episode plot and duration decoded from JSON; missing keys become null.
 */
package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * duration_secs stays raw JSON, so any JSON value type decodes.
 */
@Serializable
data class XtreamEpisodeMeta(
    val plot: String? = null,
    val duration_secs: JsonElement? = null,
)
