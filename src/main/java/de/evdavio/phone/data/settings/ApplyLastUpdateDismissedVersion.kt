/*
 * Stores the dismissed update's version code in editable preferences, overwriting any earlier
 * value.
 */
package de.evdavio.phone.data.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyLastUpdateDismissedVersion(versionCode: Long) {
    this[SettingsKeys.LAST_UPDATE_DISMISSED_VERSION] = versionCode
}
