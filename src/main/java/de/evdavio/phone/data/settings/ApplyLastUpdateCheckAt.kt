/*
 * Writes the last update check timestamp as given into preferences being edited.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyLastUpdateCheckAt(ts: Long) {
    this[SettingsKeys.LAST_UPDATE_CHECK_AT] = ts
}
