/*
 * Lists profile form fields with their display labels; only PASSWORD sets isPassword.
 */
package de.evdavio.phone.ui.profile

internal enum class EditField(val label: String, val isPassword: Boolean = false) {
    NAME("Playlist-Name"),
    URL("Server-URL"),
    USERNAME("Benutzername"),
    PASSWORD("Passwort", isPassword = true);

}
