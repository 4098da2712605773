/*
 * Maps each Preferences snapshot to the active playlist id, one emission per snapshot.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStorePlaylistIdCollector(
    private val downstream: FlowCollector<Long?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // There is no default here, so an unset key emits null.
        downstream.emit(value[SettingsKeys.ACTIVE_PLAYLIST_ID])
    }
}
