/*
 * Collects a server URL, username, password and a name, then hands them to the repository's login.
 * Input lives in local remembered state. The button first checks the three required fields, then
 * runs login in a coroutine scoped to this screen, with busy disabling the button meanwhile.
 * Success passes control to onLoggedIn. A failure shows the exception message in red and enables
 * the button again.
 */
package de.evdavio.phone.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.profile.EditField
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgGradientBottom
import de.evdavio.phone.ui.theme.bgGradientTop
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

// Anmelde-Bildschirm: Server-Zugangsdaten eingeben, Playlist anlegen und aktiv setzen.
@Composable
fun LoginScreen(container: AppContainer, onLoggedIn: () -> Unit) {
    // Cancelled when the screen leaves the composition, which also cancels a login still in
    // flight.
    val scope = rememberCoroutineScope()

    var url by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // True only while a login coroutine runs. It disables the button and changes its label.
    var busy by remember { mutableStateOf(false) }
    // Holds either the validation message or the failed login's message; null hides the red text.
    var error by remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(bgGradientTop, bgBase, bgGradientBottom))),
        contentAlignment = Alignment.Center,
    ) {
        // Capped at 420 dp wide, so the form stays narrow on large screens.
        Surface(
            modifier = Modifier.widthIn(max = 420.dp).padding(24.dp),
            shape = RoundedCornerShape(16.dp),
            color = bgSurface,
        ) {
            // Scrollable, so the fields and the button stay reachable when the keyboard or a small
            // screen cuts the height.
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Playlist hinzufuegen", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = url, onValueChange = { url = it },
                    label = { Text(EditField.URL.label) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = username, onValueChange = { username = it },
                    label = { Text(EditField.USERNAME.label) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // Only the display is masked; the value itself stays plain text in state.
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    label = { Text(EditField.PASSWORD.label) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text(EditField.NAME.label) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = danger, fontSize = 13.sp) }
                Button(
                    onClick = {
                        // The repository is only called once the three required fields are filled.
                        if (url.isBlank() || username.isBlank() || password.isBlank()) {
                            // Example: a filled URL and username with a blank password stop here.
                            // This message is set and busy is never set.
                            error = "Bitte Server-URL, Benutzername und Passwort ausfuellen."
                            return@Button
                        }
                        error = null
                        busy = true
                        scope.launch {
                            try {
                                // The URL, username and name are trimmed, but the password is
                                // passed as typed, so its spaces survive. The name is not checked
                                // and may be blank.
                                container.repository.login(url.trim(), username.trim(), password, name.trim())
                                // Reached only when login returns without throwing.
                                onLoggedIn()
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown instead of being shown as a login
                                // error, so leaving the screen mid-login shows no message.
                                throw e
                            } catch (e: Exception) {
                                // Falls back to a fixed text when the exception has no message.
                                error = e.message ?: "Anmeldung fehlgeschlagen"
                            } finally {
                                // Runs on success, failure and cancellation alike, so the button
                                // always becomes enabled again.
                                busy = false
                            }
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) { Text(if (busy) "Anmelden…" else "Anmelden") }
            }
        }
    }
}
