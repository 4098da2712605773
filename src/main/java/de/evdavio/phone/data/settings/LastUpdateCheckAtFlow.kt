/*
 * Emits the stored last update check time for each preferences snapshot, or 0 when absent.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.lastUpdateCheckAtFlow(): Flow<Long> =
    map { it[SettingsKeys.LAST_UPDATE_CHECK_AT] ?: 0L }
