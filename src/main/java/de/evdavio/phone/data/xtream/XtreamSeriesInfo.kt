package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so responses missing them still decode.
 */
@Serializable
data class XtreamSeriesInfo(
    val info: XtreamSeriesInfoMeta? = null,
    // Xtream Codes liefert Episoden als Objekt
    val episodes: Map<String, List<XtreamSeriesEpisode>>? = null,
)
