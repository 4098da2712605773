package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Xtream category; category_id arrives as a JSON string or number. */
@Serializable
data class XtreamCategory(
    val category_id: JsonElement? = null,
    val category_name: String? = null,
)
