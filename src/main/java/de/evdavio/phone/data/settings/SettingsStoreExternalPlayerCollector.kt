/*
 * Maps each Preferences snapshot to the external player flag, one emission per snapshot.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreExternalPlayerCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false.
        downstream.emit(value[SettingsKeys.EXTERNAL_PLAYER_ENABLED] ?: false)
    }
}
