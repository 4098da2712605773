/*
 * Presents the auto-sync mode as a Flow<AutoSyncMode>; each collect call collects upstream through
 * a new SettingsStoreAutoSyncModeCollector wrapping the caller's collector.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreAutoSyncModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<AutoSyncMode> {
    override suspend fun collect(collector: FlowCollector<AutoSyncMode>) {
        upstream.collect(SettingsStoreAutoSyncModeCollector(collector))
    }
}
