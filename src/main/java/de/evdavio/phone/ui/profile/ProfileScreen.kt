/*
 * Shows the active playlist with its details and counts, a form to edit its credentials, the
 * shared settings sections and a logout button. The playlist comes from the repository's
 * observable flow, so the card follows any change that flow emits. The state in the card and the
 * form is keyed on the playlist id, so it resets only when a different playlist becomes active.
 */
package de.evdavio.phone.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.PlaylistStats
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.settings.SettingsSections
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.statusActive
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

// Profil: aktive Playlist mit Statistik, Zugangsdaten bearbeiten, Einstellungen und Abmelden.
@Composable
fun ProfileScreen(container: AppContainer, onLoggedOut: () -> Unit, onAddPlaylist: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Collected with the lifecycle. Null means no playlist is active, which hides the card and the
    // form.
    val playlist by container.repository.observePlaylist().collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Profil", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)

        // Copied to a local so the null check smart-casts, which the delegated property cannot do.
        val p = playlist
        if (p == null) {
            Text("Keine Playlist aktiv", color = textSecondary)
        } else {
            PlaylistCard(container, p)
            EditSection(container, p)
        }

        // Shown whether or not a playlist is active.
        SettingsSections(container, onAddPlaylist)

        Button(
            onClick = {
                scope.launch {
                    // onLoggedOut runs only after logout returns. If logout throws, navigation
                    // does not happen.
                    container.repository.logout()
                    onLoggedOut()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = danger),
        ) { Text("Abmelden") }
    }
}

@Composable
private fun PlaylistCard(container: AppContainer, p: Playlist) {
    // Reset on a different playlist so the old counts are not shown for the new one.
    var stats by remember(p.id) { mutableStateOf<PlaylistStats?>(null) }
    // Keyed on the whole playlist, so any change, such as a new lastSyncAt, fetches the counts
    // again. The old counts stay visible until the new ones arrive.
    LaunchedEffect(p) { stats = container.repository.playlistStats(p.id) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = bgSurface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(p.name, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text("Server: ${p.xtreamUrl}", color = textSecondary, fontSize = 13.sp)
            Text("Benutzer: ${p.xtreamUsername}", color = textSecondary, fontSize = 13.sp)
            // A null expiry date reads as unlimited.
            Text(
                p.expiresAt?.let { "Gueltig bis ${formatDate(it, "dd.MM.yyyy")}" } ?: "Gueltig: unbegrenzt",
                color = statusActive, fontSize = 13.sp,
            )
            // Uses the day-and-time pattern, while the expiry line shows the day only.
            Text(
                p.lastSyncAt?.let { "Zuletzt aktualisiert ${formatDate(it, "dd.MM.yyyy HH:mm")}" }
                    ?: "Zuletzt aktualisiert: noch nie",
                color = textTertiary, fontSize = 12.sp,
            )
            // The counts line stays hidden until playlistStats returns.
            stats?.let { s ->
                Text(
                    "Sender: ${s.channels}   Filme: ${s.movies}   Serien: ${s.series}",
                    color = textSecondary, fontSize = 13.sp,
                )
            }
        }
    }
}

@Composable
private fun EditSection(container: AppContainer, p: Playlist) {
    val scope = rememberCoroutineScope()
    // Keyed on the id, so a background sync updating lastSyncAt does not wipe unsaved input.
    var values by remember(p.id) {
        mutableStateOf(
            mapOf(
                EditField.NAME to p.name,
                EditField.URL to p.xtreamUrl,
                EditField.USERNAME to p.xtreamUsername,
                EditField.PASSWORD to p.xtreamPassword,
            ),
        )
    }
    // message holds either the success text or the error text, and failed chooses its colour.
    var message by remember(p.id) { mutableStateOf<String?>(null) }
    var failed by remember(p.id) { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Bearbeiten", color = textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // Fields appear in EditField's declaration order. Any edit clears the last save message.
        EditField.entries.forEach { field ->
            OutlinedTextField(
                value = values[field].orEmpty(),
                onValueChange = { v -> values = values + (field to v); message = null },
                label = { Text(field.label) },
                visualTransformation =
                    if (field.isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Sends a copy of the playlist with the edited values, all trimmed except the password.
        // The id and other fields are kept from p, and there is no busy state, so each press
        // launches its own save.
        Button(
            onClick = {
                scope.launch {
                    try {
                        container.repository.updatePlaylist(
                            p.copy(
                                name = values[EditField.NAME].orEmpty().trim(),
                                xtreamUrl = values[EditField.URL].orEmpty().trim(),
                                xtreamUsername = values[EditField.USERNAME].orEmpty().trim(),
                                xtreamPassword = values[EditField.PASSWORD].orEmpty(),
                            ),
                        )
                        // Reached only when updatePlaylist returns without throwing.
                        failed = false
                        message = "Gespeichert."
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown rather than shown as a save error.
                        throw e
                    } catch (e: Exception) {
                        failed = true
                        // Falls back to a fixed text when the exception carries no message.
                        message = e.message ?: "Speichern fehlgeschlagen"
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { Text("Speichern") }
        message?.let { Text(it, color = if (failed) danger else statusActive, fontSize = 13.sp) }
    }
}

/**
 * Formats in the device time zone with the German locale. For example, the pattern dd.MM.yyyy
 * gives the day, the month and a four-digit year.
 */
private fun formatDate(millis: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.GERMANY).format(Date(millis))
