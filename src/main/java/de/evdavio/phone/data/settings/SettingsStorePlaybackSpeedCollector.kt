/*
 * Maps each Preferences snapshot to the playback speed, one emission per snapshot.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStorePlaybackSpeedCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as 1f; stored values pass through unchanged.
        downstream.emit(value[SettingsKeys.PLAYBACK_SPEED] ?: 1f)
    }
}
