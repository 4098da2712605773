/*
 * Serializable holder for an optional name, cover and plot, each null when absent.
 */
package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable

@Serializable
data class XtreamSeriesInfoMeta(
    val name: String? = null,
    val cover: String? = null,
    val plot: String? = null
)
