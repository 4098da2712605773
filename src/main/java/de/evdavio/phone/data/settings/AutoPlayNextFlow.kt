/*
 * Maps each preferences snapshot to the auto-play-next flag, where a missing key reads as true.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.autoPlayNextFlow(): Flow<Boolean> =
    map { it[SettingsKeys.AUTO_PLAY_NEXT] ?: true }
