/*
 * Shows a modal update prompt that runs a download-then-install flow, driven by a local
 * UpdatePhase value. The confirm button sets the phase to Downloading and launches
 * ApkDownloader.download in the caller's scope. Progress callbacks feed back into the phase, and
 * the result becomes ReadyToInstall or Failed. A LaunchedEffect keyed on the phase passes a ready
 * file to startInstall and then reports it through onInstallTriggered. For forced updates and
 * during a download, dismissal is ignored and the "later" button is hidden.
 */
package de.evdavio.phone.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.ui.theme.accentGradientEnd
import de.evdavio.phone.ui.theme.accentGradientStart
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UpdateDialog(
    info: UpdateInfo,
    downloader: ApkDownloader,
    scope: CoroutineScope,
    onLater: () -> Unit,
    onInstallTriggered: () -> Unit,
) {
    // The phase lives in remembered state, so it survives recomposition but starts again at Idle
    // whenever the dialog re-enters composition. The download itself runs in the passed scope,
    // which this composable does not own.
    var phase by remember { mutableStateOf<UpdatePhase>(UpdatePhase.Idle) }

    // Each phase change restarts this effect, so it reruns on every progress update, but it acts
    // only once the phase is ReadyToInstall.
    LaunchedEffect(phase) {
        val p = phase
        if (p is UpdatePhase.ReadyToInstall) {
            // onInstallTriggered runs only after startInstall has returned, on the main
            // dispatcher.
            withContext(Dispatchers.Main) {
                downloader.startInstall(p.file)
                onInstallTriggered()
            }
        }
    }

    AlertDialog(
        onDismissRequest = {
            // A forced update can't be dismissed in any phase, and no update while downloading
            if (!info.forceUpdate) {
                // Dismissing is ignored while downloading and, for a forced update, always. In
                // every other phase it counts as "later".
                if (phase !is UpdatePhase.Downloading) onLater()
            }
        },
        title = { dialogTitle() },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Neue Version: ${info.versionName}",
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (!info.releaseNotes.isNullOrBlank()) {
                    Text(
                        text = info.releaseNotes,
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                }

                // Binding the phase to p lets each branch read its own fields, such as downloaded
                // and total, through smart casts.
                when (val p = phase) {
                    is UpdatePhase.Idle -> {
                        if (info.forceUpdate) {
                            Text(
                                text = "Dieses Update ist erforderlich um CheckTV weiter zu nutzen.",
                                color = textSecondary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    is UpdatePhase.Downloading -> {
                        Spacer(Modifier.height(8.dp))
                        // An unknown total (zero or less) prints as "?", for example "Wird geladen
                        // — 2,5 MB / ?".
                        Text(
                            text = "Wird geladen — ${formatBytes(p.downloaded)} / " +
                                if (p.total > 0) formatBytes(p.total) else "?",
                            color = textSecondary,
                            fontSize = 12.sp,
                        )
                        // For 5 MB of 10 MB the fraction is 0.5. An unknown total keeps the bar
                        // empty at 0. coerceIn caps the fraction at 1 if more bytes arrive than
                        // the reported total.
                        val pct = if (p.total > 0)
                            (p.downloaded.toFloat() / p.total).coerceIn(0f, 1f) else 0f
                        LinearProgressIndicator(
                            progress = { pct },
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            color = accentGradientStart,
                            trackColor = bgSurface,
                        )
                    }
                    is UpdatePhase.ReadyToInstall -> {
                        Text(
                            text = "Download abgeschlossen — Installation wird gestartet.",
                            color = textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    is UpdatePhase.Failed -> {
                        Text(
                            text = "Update fehlgeschlagen: ${p.message}",
                            color = danger,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        },
        confirmButton = {
            val busy = phase is UpdatePhase.Downloading || phase is UpdatePhase.ReadyToInstall
            val label = when (phase) {
                is UpdatePhase.Downloading -> "Lade…"
                is UpdatePhase.ReadyToInstall -> "Installiere…"
                is UpdatePhase.Failed -> "Erneut versuchen"
                else -> "Jetzt aktualisieren"
            }
            GradientButton(
                text = label,
                enabled = !busy,
                onClick = {
                    phase = UpdatePhase.Downloading(0, 0)
                    scope.launch {
                        // The click sets Downloading(0, 0) before launching, so the button turns
                        // busy and disabled at once and a second tap cannot start a parallel
                        // download. Each callback stores a new Downloading value, which recomposes
                        // the text and the bar.
                        val file = downloader.download(info.apkUrl) { downloaded, total ->
                            phase = UpdatePhase.Downloading(downloaded, total)
                        }
                        // A null file counts as failure. In the Failed phase the button reads
                        // "Erneut versuchen", and tapping it reruns the same flow from
                        // Downloading(0, 0).
                        phase = if (file != null) UpdatePhase.ReadyToInstall(file)
                                else UpdatePhase.Failed("Konnte APK nicht herunterladen.")
                    }
                },
            )
        },
        dismissButton = {
            if (!info.forceUpdate && phase !is UpdatePhase.Downloading) {
                // The button is hidden under the same conditions in which onDismissRequest ignores
                // dismissal, so neither path can call onLater during a forced update or a
                // download.
                TextButton(onClick = onLater) { laterLabel() }
            }
        },
        containerColor = bgSurface,
    )
}

/**
 * The Box clips to the button's rounded shape and paints the gradient behind it. The Button's
 * container is transparent whether it is enabled or disabled, so the gradient stays visible while
 * the button is busy.
 */
@Composable
private fun GradientButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val brush = Brush.horizontalGradient(listOf(accentGradientStart, accentGradientEnd))
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(brush),
    ) {
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
            ),
        ) {
            Text(
                text = text,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Divides by 1,048,576 (2^20) and formats with the German locale, so the decimal separator is a
 * comma. For example, 5,242,880 bytes gives "5,0 MB". Zero or negative counts return "0 MB"
 * directly.
 */
private fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "0 MB"
    val mb = bytes / 1_048_576.0
    return String.format(Locale.GERMANY, "%.1f MB", mb)
}

@Composable
private fun dialogTitle() {
    Text("Update verfügbar", color = textPrimary, fontWeight = FontWeight.Bold)
}

/**
 * Only the dismiss button uses this label.
 */
@Composable
private fun laterLabel() {
    Text("Später", color = textSecondary)
}
