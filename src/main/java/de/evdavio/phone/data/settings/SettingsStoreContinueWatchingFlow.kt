/*
 * Presents the continue-watching flag as a Flow<Boolean>; each collect call collects upstream
 * through a new SettingsStoreContinueWatchingCollector around the caller's collector.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreContinueWatchingFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsStoreContinueWatchingCollector(collector))
    }
}
