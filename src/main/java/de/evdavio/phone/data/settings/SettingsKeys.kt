package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * The string names are what DataStore persists, so renaming one drops its stored value. Each name
 * must stay unique, since two keys sharing a name would read and write the same entry.
 */
object SettingsKeys {
    val AUTO_PLAY_NEXT = booleanPreferencesKey("auto_play_next")
    val ADULT_FILTER_ENABLED = booleanPreferencesKey("adult_filter_enabled")
    val ADULT_LOCK_ENABLED = booleanPreferencesKey("adult_lock_enabled")
    val EXTERNAL_PLAYER_ENABLED = booleanPreferencesKey("external_player_enabled")
    val SHOW_CONTINUE_WATCHING = booleanPreferencesKey("show_continue_watching")
    val PLAYBACK_SPEED = floatPreferencesKey("playback_speed")
    /** Aktive Playlist-ID. */
    val ACTIVE_PLAYLIST_ID = longPreferencesKey("active_playlist_id")
    /** Auto-Sync-Modus (AutoSyncMode.key). Default OFF. */
    val AUTO_SYNC_MODE = stringPreferencesKey("auto_sync_mode")
    /** Zeitstempel (epoch ms) des letzten Auto-Syncs. */
    val LAST_AUTO_SYNC_AT = longPreferencesKey("last_auto_sync_at")
    /** Zeitstempel (epoch ms) der letzten Update-Pruefung. */
    val LAST_UPDATE_CHECK_AT = longPreferencesKey("last_update_check_at")
    /** Letzte Versionsnummer, fuer die der Update-Hinweis weggeklickt wurde. */
    val LAST_UPDATE_DISMISSED_VERSION = longPreferencesKey("last_update_dismissed_version")
    /** Adresse der Versions-Datei fuer die Update-Pruefung. */
    val UPDATE_URL = stringPreferencesKey("update_url")
}
