/*
 * Holds one series entry decoded from JSON, keeping its id, category, ratings and year as raw JSON
 * elements of any type.
 */
package de.evdavio.phone.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decoding requires name and series_id; the JSON key year fills yearRaw.
 */
@Serializable
data class XtreamSeries(
    val name: String,
    val series_id: JsonElement,
    val cover: String? = null,
    val category_id: JsonElement? = null,
    val rating: JsonElement? = null,
    val rating_5based: JsonElement? = null,
    @SerialName("year") val yearRaw: JsonElement? = null,
    val plot: String? = null,
)
