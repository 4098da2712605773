/*
 * Maps each DataStore preferences snapshot to the adult filter flag, which reads as enabled when
 * the key is unset.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<Preferences>.adultFilterEnabledFlow(): Flow<Boolean> =
    map { it[SettingsKeys.ADULT_FILTER_ENABLED] ?: true }
