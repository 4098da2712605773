/*
 * Holds one release decoded from the version JSON. Absent optional fields take their defaults.
 */
package de.evdavio.phone.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String? = null,
    val minSupportedVersion: Int = 0,
    val forceUpdate: Boolean = false,
)
