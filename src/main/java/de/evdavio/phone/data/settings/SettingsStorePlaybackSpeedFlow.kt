/*
 * Presents the playback speed as a Flow<Float>; each collect call collects upstream through a new
 * SettingsStorePlaybackSpeedCollector wrapping the caller's collector.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStorePlaybackSpeedFlow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(SettingsStorePlaybackSpeedCollector(collector))
    }
}
