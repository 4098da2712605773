/*
 * Exposes the adult lock flag as a Flow<Boolean>: each collect call collects upstream through a
 * fresh SettingsStoreAdultLockCollector.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreAdultLockFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsStoreAdultLockCollector(collector))
    }
}
