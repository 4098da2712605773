package de.evdavio.phone.data.xtream

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Xtream user info; every field is optional. */
@Serializable
data class XtreamUserInfo(
    val username: String? = null,
    val auth: Int? = null,
    val status: String? = null,
    val message: String? = null,
    val exp_date: JsonElement? = null,
    val max_connections: JsonElement? = null,
    val active_cons: JsonElement? = null,
    val active_connections: JsonElement? = null,
)
