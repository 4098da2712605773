/*
 * Stores the continue-watching visibility flag in preferences being edited.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyShowContinueWatching(value: Boolean) {
    this[SettingsKeys.SHOW_CONTINUE_WATCHING] = value
}
