package de.evdavio.phone.data.model

/**
 * Programminformation.
 *
 * startMs/endMs sind optional (Epoch-Millis).
 */
data class EpgEntry(
    val title: String,
    val description: String? = null,
    val startMs: Long? = null,
    val endMs: Long? = null
)
