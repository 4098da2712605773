/*
 * Maps each Preferences snapshot to the show-continue-watching flag, one emission per snapshot.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreContinueWatchingCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike the adult lock and external player flags, a missing key here reads as true.
        downstream.emit(value[SettingsKeys.SHOW_CONTINUE_WATCHING] ?: true)
    }
}
