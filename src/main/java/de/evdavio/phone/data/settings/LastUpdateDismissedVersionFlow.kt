/*
 * Emits the dismissed update version code for each preferences snapshot, or 0 when absent.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.lastUpdateDismissedVersionFlow(): Flow<Long> =
    map { it[SettingsKeys.LAST_UPDATE_DISMISSED_VERSION] ?: 0L }
