/*
 * Exposes persisted app settings as Flows derived from one shared Preferences DataStore, each
 * mapping a stored key to a typed value, with a default applied on read when the key is absent.
 * The paired suspend setters each write one key in its own edit, and the mapped flows then emit
 * the new value to their collectors. Defaults live only on the read side, so an unset key stays
 * unwritten until a setter runs.
 */
package de.evdavio.phone.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import de.evdavio.phone.update.UpdateChecker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** One Preferences DataStore per process, shared by every SettingsStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** DataStore-backed app settings. */
class SettingsStore(private val context: Context) {

    // Since map runs on every preferences snapshot, each of these flows also emits when an
    // unrelated key changes, repeating its unchanged value.
    val autoPlayNext: Flow<Boolean> = context.dataStore.data.map { it[SettingsKeys.AUTO_PLAY_NEXT] ?: true }
    val adultFilterEnabled: Flow<Boolean> = context.dataStore.data.map { it[SettingsKeys.ADULT_FILTER_ENABLED] ?: true }
    val adultLockEnabled: Flow<Boolean> = context.dataStore.data.map { it[SettingsKeys.ADULT_LOCK_ENABLED] ?: false }
    val externalPlayerEnabled: Flow<Boolean> = context.dataStore.data.map { it[SettingsKeys.EXTERNAL_PLAYER_ENABLED] ?: false }
    val showContinueWatching: Flow<Boolean> = context.dataStore.data.map { it[SettingsKeys.SHOW_CONTINUE_WATCHING] ?: true }
    val playbackSpeed: Flow<Float> = context.dataStore.data.map { it[SettingsKeys.PLAYBACK_SPEED] ?: 1.0f }
    // Without a default, null means no playlist has been chosen or it was cleared through
    // setActivePlaylistId(null).
    val activePlaylistId: Flow<Long?> = context.dataStore.data.map { it[SettingsKeys.ACTIVE_PLAYLIST_ID] }
    // Decoding, including the null passed when nothing is stored, is left to AutoSyncMode.fromKey;
    // setAutoSyncMode writes mode.key, the form read back here.
    val autoSyncMode: Flow<AutoSyncMode> = context.dataStore.data.map { AutoSyncMode.fromKey(it[SettingsKeys.AUTO_SYNC_MODE]) }
    // A missing value reads as 0L, lower than any positive timestamp or version code a setter
    // would store.
    val lastAutoSyncAt: Flow<Long> = context.dataStore.data.map { it[SettingsKeys.LAST_AUTO_SYNC_AT] ?: 0L }
    val lastUpdateCheckAt: Flow<Long> = context.dataStore.data.map { it[SettingsKeys.LAST_UPDATE_CHECK_AT] ?: 0L }
    val lastUpdateDismissedVersion: Flow<Long> = context.dataStore.data.map { it[SettingsKeys.LAST_UPDATE_DISMISSED_VERSION] ?: 0L }
    // Returns UpdateChecker.DEFAULT_URL until setUpdateUrl stores a value; the stored string is
    // returned as is.
    val updateUrl: Flow<String> = context.dataStore.data.map { it[SettingsKeys.UPDATE_URL] ?: UpdateChecker.DEFAULT_URL }

    // Each setter suspends until the edit is written and returns the updated Preferences snapshot
    // that edit yields.
    suspend fun setAutoPlayNext(value: Boolean) = context.dataStore.edit { it[SettingsKeys.AUTO_PLAY_NEXT] = value }
    suspend fun setAdultFilterEnabled(value: Boolean) = context.dataStore.edit { it[SettingsKeys.ADULT_FILTER_ENABLED] = value }
    suspend fun setAdultLockEnabled(value: Boolean) = context.dataStore.edit { it[SettingsKeys.ADULT_LOCK_ENABLED] = value }
    suspend fun setExternalPlayerEnabled(value: Boolean) = context.dataStore.edit { it[SettingsKeys.EXTERNAL_PLAYER_ENABLED] = value }
    suspend fun setShowContinueWatching(value: Boolean) = context.dataStore.edit { it[SettingsKeys.SHOW_CONTINUE_WATCHING] = value }
    suspend fun setPlaybackSpeed(value: Float) = context.dataStore.edit { it[SettingsKeys.PLAYBACK_SPEED] = value }
    suspend fun setActivePlaylistId(id: Long?) = context.dataStore.edit {
        // Preferences cannot hold null, so clearing removes the key instead of storing a value.
        if (id == null) it.remove(SettingsKeys.ACTIVE_PLAYLIST_ID) else it[SettingsKeys.ACTIVE_PLAYLIST_ID] = id
    }
    suspend fun setAutoSyncMode(mode: AutoSyncMode) = context.dataStore.edit {
        it[SettingsKeys.AUTO_SYNC_MODE] = mode.key
    }
    // The caller supplies the timestamp; no clock is read here.
    suspend fun setLastAutoSyncAt(ts: Long) = context.dataStore.edit {
        it[SettingsKeys.LAST_AUTO_SYNC_AT] = ts
    }
    suspend fun setLastUpdateCheckAt(ts: Long) = context.dataStore.edit {
        it[SettingsKeys.LAST_UPDATE_CHECK_AT] = ts
    }
    suspend fun setLastUpdateDismissedVersion(versionCode: Long) = context.dataStore.edit {
        it[SettingsKeys.LAST_UPDATE_DISMISSED_VERSION] = versionCode
    }
    suspend fun setUpdateUrl(url: String) = context.dataStore.edit { it[SettingsKeys.UPDATE_URL] = url }
}
