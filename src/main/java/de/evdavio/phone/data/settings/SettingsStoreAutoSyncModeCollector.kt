/*
 * Maps each Preferences snapshot to an AutoSyncMode, emitting one value per snapshot.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreAutoSyncModeCollector(
    private val downstream: FlowCollector<AutoSyncMode>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            AutoSyncMode.fromKey(value[SettingsKeys.AUTO_SYNC_MODE])
        )
    }
}
