/*
 * Puts a parental-PIN check between a category picker and its selection callback. The pending
 * category, the typed PIN and the error flag are kept in remembered state. A gated choice only
 * stores the category, which makes the dialog appear on the next composition. The confirm button
 * checks the PIN through SecurePrefs before forwarding the stored category. Cancelling or
 * dismissing resets all three values without calling onSelect.
 */
package de.evdavio.phone.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.evdavio.phone.data.prefs.SecurePrefs
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.util.isAdultCategory

/**
 * Guards category selection with the parental PIN. [content] receives a selector to use in place
 * of [onSelect]: while the adult lock is on, choosing an adult category opens a PIN dialog and
 * [onSelect] only runs after the right PIN; every other choice goes straight to [onSelect].
 * The dialog is emitted here, next to [content].
 */
@Composable
fun AdultPinGate(
    container: AppContainer,
    onSelect: (String?) -> Unit,
    content: @Composable (select: (String?) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // Collected with lifecycle awareness; false is used until the stored setting arrives.
    val lockEnabled by container.settings.adultLockEnabled.collectAsStateWithLifecycle(false)
    // The category waiting for the PIN; non-null while the dialog is shown.
    var pending by remember { mutableStateOf<String?>(null) }
    var pin by remember { mutableStateOf("") }
    var wrongPin by remember { mutableStateOf(false) }

    // The selector reads lockEnabled when it is called, so a change of the setting applies to the
    // next choice.
    content { category ->
        if (lockEnabled && isAdultCategory(category)) {
            // Opening the dialog clears any PIN and error left from an earlier attempt.
            pending = category
            pin = ""
            wrongPin = false
        } else {
            onSelect(category)
        }
    }

    // Shown exactly while pending is non-null; category is captured so the confirm button forwards
    // the choice that opened the dialog.
    pending?.let { category ->
        // Closing without the right PIN leaves the current category unchanged.
        val close = { pending = null; pin = ""; wrongPin = false }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                Button(
                    onClick = {
                        if (SecurePrefs.verifyParentalPin(context, pin)) {
                            // The dialog state is cleared first, then the stored category is
                            // forwarded.
                            close()
                            onSelect(category)
                        } else {
                            // The typed PIN is kept so it can be corrected; the error stays until
                            // the dialog is closed or reopened.
                            wrongPin = true
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) { Text("Entsperren") }
            },
            dismissButton = {
                Button(
                    onClick = close,
                    colors = ButtonDefaults.buttonColors(containerColor = bgSurface),
                ) { Text("Abbrechen") }
            },
            title = { Text("PIN eingeben", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Input keeps only digits, at most eight of them; e.g. pasting 12a345 6789
                    // yields 12345678.
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it.filter { c -> c.isDigit() }.take(8) },
                        label = { Text("PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                    // Only shown after a failed check, with a small gap below the field.
                    if (wrongPin) {
                        Spacer(Modifier.height(8.dp))
                        Text("Falscher PIN", color = danger, fontSize = 12.sp)
                    }
                }
            },
            containerColor = bgBase,
        )
    }
}
