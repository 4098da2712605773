/*
 * Serializable holder for an optional url, server_protocol and timezone, each null when absent.
 */
package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable

@Serializable
data class XtreamServerInfo(
    val url: String? = null,
    val server_protocol: String? = null,
    val timezone: String? = null
)
