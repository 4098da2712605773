/*
 * Holds a playlist's Xtream server login, plus nullable expiry and last-sync times.
 */
package de.evdavio.phone.data.model

data class Playlist(
    val id: Long,
    val name: String,
    val xtreamUrl: String,
    val xtreamUsername: String,
    val xtreamPassword: String,
    val expiresAt: Long?,
    val lastSyncAt: Long?,
)
