/*
 * Lists the entries of the home screen's side navigation, each with a German label and an outlined
 * icon. Their declaration order is the order shown in the menu.
 */
package de.evdavio.phone.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.ui.graphics.vector.ImageVector

enum class HomeTab(val label: String, val icon: ImageVector) {
    LIVE("Live Tv", Icons.Outlined.LiveTv),
    MOVIES("Filme", Icons.Outlined.Movie),
    SERIES("Serien", Icons.Outlined.Tv),
    SETTINGS("Einstellungen", Icons.Outlined.Settings),
    /**
     * This entry is an action rather than a page: selecting it starts a reload.
     */
    RELOAD("Neu laden", Icons.Outlined.Refresh)
}
