/*
 * Exposes the external player flag as a Flow<Boolean>; each collect call collects upstream through
 * a new SettingsStoreExternalPlayerCollector.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreExternalPlayerFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsStoreExternalPlayerCollector(collector))
    }
}
