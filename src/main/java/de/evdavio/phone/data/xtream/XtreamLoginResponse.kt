/*
 * Decodes a login reply where user_info must be present and server_info defaults to null if
 * absent.
 */
package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable

@Serializable
data class XtreamLoginResponse(
    val user_info: XtreamUserInfo,
    val server_info: XtreamServerInfo? = null
)
