/*
 * Maps each Preferences snapshot to the adult lock flag, one emission per snapshot.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreAdultLockCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false.
        downstream.emit(value[SettingsKeys.ADULT_LOCK_ENABLED] ?: false)
    }
}
