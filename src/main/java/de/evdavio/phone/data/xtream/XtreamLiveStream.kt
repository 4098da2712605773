package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Xtream-Live-Stream; stream_id und category_id bleiben rohes JSON. */
@Serializable
data class XtreamLiveStream(
    val name: String,
    val stream_id: JsonElement,
    val stream_icon: String? = null,
    val epg_channel_id: String? = null,
    val category_id: JsonElement? = null,
)
