/*
 * Writes the playback speed value as given into preferences being edited.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPlaybackSpeed(value: Float) {
    this[SettingsKeys.PLAYBACK_SPEED] = value
}
