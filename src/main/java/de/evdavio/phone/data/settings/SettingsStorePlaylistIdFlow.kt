/*
 * Presents the active playlist id as a Flow<Long?>, where null means unset; each collect call
 * collects upstream through a new SettingsStorePlaylistIdCollector.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStorePlaylistIdFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(SettingsStorePlaylistIdCollector(collector))
    }
}
