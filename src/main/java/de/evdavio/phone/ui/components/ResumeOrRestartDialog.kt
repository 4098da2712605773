/*
 * Asks, in a modal dialog, whether playback should resume at a saved position or start over. The
 * caller passes the position in milliseconds and three callbacks, and decides when the dialog is
 * shown. The position is formatted once and reused in the button label and the body text.
 */
package de.evdavio.phone.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary

import java.util.Locale

/**
 * Fragt, ob an der gespeicherten Position fortgesetzt oder von vorne begonnen werden soll.
 */
@Composable
fun ResumeOrRestartDialog(
    resumeFromMs: Long,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    onDismiss: () -> Unit,
) {
    val position = formatPosition(resumeFromMs)
    // Back or an outside tap calls onDismiss, which is separate from onRestart. The dialog closes
    // only when the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onResume) {
                Text("Fortsetzen ab $position", color = accent, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onRestart) {
                Text("Von vorne", color = textSecondary)
            }
        },
        title = { Text("Weiterschauen?", color = textPrimary) },
        text = {
            Text("Bei $position fortsetzen oder von vorne beginnen?", color = textSecondary)
        },
        containerColor = bgElevated,
    )
}

/** Formats a position as mm:ss, or h:mm:ss from one hour on. Example: 3_725_000 gives "1:02:05". */
private fun formatPosition(ms: Long): String {
    // Milliseconds are cut to whole seconds and negatives are clamped, so -500 gives "00:00".
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Below one hour the minutes are padded too, so 65_000 gives "01:05".
    return if (h > 0) String.format(Locale.GERMANY, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.GERMANY, "%02d:%02d", m, s)
}
