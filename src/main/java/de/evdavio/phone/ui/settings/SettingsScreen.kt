package de.evdavio.phone.ui.settings

import androidx.compose.runtime.Composable
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.profile.ProfileScreen

/**
 * Einstellungen: delegiert an den Profil-Bildschirm (Playlist-Verwaltung und Abmelden).
 */
@Composable
fun SettingsScreen(container: AppContainer, onLoggedOut: () -> Unit, onAddPlaylist: () -> Unit) {
    // Arguments are passed positionally, so their order must match ProfileScreen's parameter list.
    ProfileScreen(container, onLoggedOut, onAddPlaylist)
}
