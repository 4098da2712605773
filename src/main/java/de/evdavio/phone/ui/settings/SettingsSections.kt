/*
 * Renders the body of the settings screen: the playlist list with active selection and deletion,
 * pickers for playback speed and background sync, the adult-content switches with parental PIN
 * handling, and an info card. Stored settings are read as lifecycle-aware flows from
 * container.settings and written back through coroutines launched in the composition's scope, so
 * the UI changes only once the store emits the new value. The PIN itself lives in SecurePrefs and
 * is mirrored by the local hasPin flag. Two PIN dialogs share pinError: the setup dialog shows
 * while showPinDialog is true, and the verification dialog shows while pinCheck holds a pending
 * action. Playlist deletion runs through a confirm dialog driven by deletingPlaylist,
 * deleteInProgress and deleteError.
 */
package de.evdavio.phone.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.prefs.SecurePrefs
import de.evdavio.phone.data.settings.AutoSyncMode
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary
import kotlinx.coroutines.launch

/**
 * The picker passes back an index into this list, so its labels and values stay in the same order;
 * a stored 1.0f shows as "1.0x".
 */
private val SPEED_OPTIONS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

/**
 * Besides the stored settings, all dialog state is held here in remembered vars, so it lasts only
 * while this composable stays in composition.
 */
@Composable
fun SettingsSections(
    container: AppContainer,
    onAddPlaylist: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val settings = container.settings
    // The initial values show until the first emission, so a switch can briefly show its default
    // before the stored value arrives.
    val autoPlayNext by settings.autoPlayNext.collectAsStateWithLifecycle(initialValue = true)
    val adultFilter by settings.adultFilterEnabled.collectAsStateWithLifecycle(initialValue = true)
    val adultLock by settings.adultLockEnabled.collectAsStateWithLifecycle(initialValue = false)
    val externalPlayer by settings.externalPlayerEnabled.collectAsStateWithLifecycle(initialValue = false)
    val playbackSpeed by settings.playbackSpeed.collectAsStateWithLifecycle(initialValue = 1f)
    val autoSyncMode by settings.autoSyncMode.collectAsStateWithLifecycle(initialValue = AutoSyncMode.OFF)
    val activePlaylistId by settings.activePlaylistId.collectAsStateWithLifecycle(initialValue = null)

    // Starts empty, so no playlist rows are drawn until the repository emits.
    val playlists by container.repository.observeAllPlaylists()
        .collectAsStateWithLifecycle(initialValue = emptyList())

    // Read from SecurePrefs once on first composition, then updated by hand wherever this screen
    // sets or clears the PIN; remember has no key, so a PIN changed elsewhere is not re-read here.
    var hasPin by remember { mutableStateOf(SecurePrefs.hasParentalPin(ctx)) }
    var showPinDialog by remember { mutableStateOf(false) }
    // Shared by both PIN dialogs; every dismiss and success path resets it so an old message does
    // not show in the next dialog.
    var pinError by remember { mutableStateOf<String?>(null) }
    // Runs once the current PIN is entered; non-null while that dialog is shown.
    var pinCheck by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Non-null while the delete confirmation is open for that playlist.
    var deletingPlaylist by remember { mutableStateOf<Playlist?>(null) }
    // Locks the delete dialog's buttons and dismissal while the delete coroutine runs.
    var deleteInProgress by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        SectionHeader("Playlists")
        // Example: with no stored id and playlists [A, B], only A is checked; a stored id that
        // matches no playlist leaves every row unchecked.
        playlists.forEach { p ->
            PlaylistRow(
                playlist = p,
                // Without a stored active id the first playlist counts as active.
                isActive = activePlaylistId == p.id || (activePlaylistId == null && playlists.firstOrNull()?.id == p.id),
                onSetActive = { scope.launch { settings.setActivePlaylistId(p.id) } },
                onDelete = { deletingPlaylist = p },
            )
        }
        Button(
            onClick = onAddPlaylist,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { Text("+ Neue Playlist hinzufügen") }

        SectionHeader("Wiedergabe")
        // SPEED_OPTIONS[idx] gives the right speed because the option labels were mapped from that
        // same list in the same order.
        DropdownPicker(
            label = "Wiedergabe-Geschwindigkeit",
            subtitle = "Gilt fuer Filme und Serien (nicht Live-TV)",
            options = SPEED_OPTIONS.map { "${it}x" },
            selected = "${playbackSpeed}x",
            onSelect = { idx -> scope.launch { settings.setPlaybackSpeed(SPEED_OPTIONS[idx]) } },
        )
        SettingRow("Naechste Episode automatisch", "Bei Serien direkt zur naechsten Folge wechseln",
            autoPlayNext) { v -> scope.launch { settings.setAutoPlayNext(v) } }
        SettingRow("Externer Player", "Bei jedem Stream einen Player-Picker zeigen (VLC, MX Player)",
            externalPlayer) { v -> scope.launch { settings.setExternalPlayerEnabled(v) } }

        SectionHeader("Aktualisierung")
        // Labels and AutoSyncMode.entries share their order, so the picked index maps straight
        // back to the enum entry.
        DropdownPicker(
            label = "Automatisch aktualisieren",
            subtitle = "Live-Channels, Filme und Serien im Hintergrund neu laden",
            options = AutoSyncMode.entries.map { it.label },
            selected = autoSyncMode.label,
            onSelect = { idx -> scope.launch { settings.setAutoSyncMode(AutoSyncMode.entries[idx]) } },
        )

        SectionHeader("Inhalts-Filter")
        SettingRow("Adult-Inhalte verstecken",
            "Erotik-Kategorien aus Filme/Serien-Listen ausblenden", adultFilter) { v ->
            scope.launch { settings.setAdultFilterEnabled(v) }
        }
        SettingRow(
            title = "PIN fuer Adult-Inhalte",
            subtitle = if (hasPin)
                "PIN gesetzt \u2014 wird fuer Adult-Kategorien verlangt"
                else "Noch kein PIN gesetzt",
            checked = adultLock,
        ) { enabled ->
            // Turning the lock on without a PIN asks for one first; turning it off asks for the PIN.
            if (enabled && !hasPin) {
                // The lock is written as on only after a valid PIN is saved in the setup dialog;
                // if that dialog is dismissed, the switch stays off because checked follows
                // adultLock.
                showPinDialog = true
            } else if (!enabled && hasPin) {
                // The switch stays on until the verification dialog accepts the current PIN and
                // runs this action.
                pinCheck = { scope.launch { settings.setAdultLockEnabled(false) } }
            } else {
                // The remaining cases, enabling while a PIN exists or disabling without one, need
                // no PIN and are written directly.
                scope.launch { settings.setAdultLockEnabled(enabled) }
            }
        }
        if (hasPin) {
            // Removing the PIN also asks for the current PIN; the pending action clears it,
            // updates hasPin and turns the lock off, so the lock is not left on without a PIN.
            Button(
                onClick = {
                    pinCheck = {
                        SecurePrefs.clearParentalPin(ctx)
                        hasPin = false
                        scope.launch { settings.setAdultLockEnabled(false) }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = danger),
            ) { Text("PIN entfernen") }
        }

        SectionHeader("Ueber")
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = bgSurface,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("CheckTV Android", color = textPrimary, fontWeight = FontWeight.SemiBold)
                Text("Kompatibel mit CheckTV-Server-Backend auf stream.example",
                    color = textSecondary, fontSize = 12.sp)
            }
        }
    }

    // Shown only when the lock is switched on while no PIN exists.
    if (showPinDialog) {
        PinSetupDialog(
            onDismiss = { showPinDialog = false; pinError = null },
            onConfirm = { pin ->
                if (pin.length < 4) pinError = "PIN muss mindestens 4 Stellen haben"
                else {
                    // The field accepts only digits, at most 8, so a saved PIN has 4 to 8 digits:
                    // "123" gives the length error, "1234" is saved and the lock is turned on.
                    SecurePrefs.setParentalPin(ctx, pin)
                    hasPin = true
                    scope.launch { settings.setAdultLockEnabled(true) }
                    showPinDialog = false
                    pinError = null
                }
            },
            error = pinError,
        )
    }

    // Reuses the setup dialog with verification wording; a wrong PIN keeps it open with an error
    // and the typed digits.
    pinCheck?.let { action ->
        PinSetupDialog(
            onDismiss = { pinCheck = null; pinError = null },
            onConfirm = { pin ->
                if (!SecurePrefs.verifyParentalPin(ctx, pin)) pinError = "Falscher PIN"
                else {
                    // The dialog is closed and its error cleared before the pending action runs,
                    // so the action starts with the verification dialog gone.
                    pinCheck = null
                    pinError = null
                    action()
                }
            },
            error = pinError,
            title = "PIN eingeben",
            hint = "Der aktuelle PIN wird gebraucht, um die Sperre aufzuheben.",
        )
    }

    // The dialog closes only on cancel or on a successful delete; a failed delete keeps it open
    // and shows the error.
    deletingPlaylist?.let { p ->
        AlertDialog(
            onDismissRequest = {
                if (!deleteInProgress) {
                    deletingPlaylist = null
                    deleteError = null
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        deleteError = null
                        deleteInProgress = true
                        scope.launch {
                            try {
                                container.repository.deletePlaylist(p.id)
                                // Clearing the stored id lets the first remaining playlist count
                                // as active through the fallback in the playlist rows.
                                if (activePlaylistId == p.id) settings.setActivePlaylistId(null)
                                // Reached only if the delete did not throw, so a failure keeps the
                                // dialog open for the error box.
                                deletingPlaylist = null
                            } catch (e: Exception) {
                                // Falls back to toString when the exception has no message, so the
                                // error box never shows empty text.
                                deleteError = e.message ?: e.toString()
                            } finally {
                                // Runs on success and failure alike, so the buttons are enabled
                                // again either way.
                                deleteInProgress = false
                            }
                        }
                    },
                    enabled = !deleteInProgress,
                    colors = ButtonDefaults.buttonColors(containerColor = danger),
                ) { Text(if (deleteInProgress) "Wird gelöscht…" else "Playlist löschen") }
            },
            dismissButton = {
                Button(
                    onClick = { deletingPlaylist = null; deleteError = null },
                    enabled = !deleteInProgress,
                    colors = ButtonDefaults.buttonColors(containerColor = bgSurface),
                ) { Text("Abbrechen") }
            },
            title = { Text("Playlist wirklich löschen?", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "\"" + p.name + "\" wird zusammen mit allen Channels, Filmen, Serien, Episoden, " +
                        "Favoriten und Watch-History unwiderruflich geloescht.",
                        color = textSecondary, fontSize = 13.sp,
                    )
                    // Shown below the warning text only after a failed attempt; a new attempt
                    // clears it first.
                    deleteError?.let { err ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(0x33FF4D4D),
                        ) {
                            Text(
                                err,
                                modifier = Modifier.padding(12.dp),
                                color = textPrimary, fontSize = 12.sp,
                            )
                        }
                    }
                }
            },
            containerColor = bgBase,
        )
    }
}

/**
 * Small label that starts each group of settings.
 */
@Composable
private fun SectionHeader(text: String) {
    Text(text, color = textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Card with a title, a subtitle and a switch; the switch shows only what the caller passes in, so
 * for stored settings it moves once the flow emits the new value.
 */
@Composable
private fun SettingRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = bgSurface,
    ) {
        Row(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = textPrimary, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = textSecondary, fontSize = 12.sp)
            }
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = accent),
            )
        }
    }
}

/** Card with label, subtitle and the current value; tapping the value opens a dropdown of the options. */
@Composable
private fun DropdownPicker(
    label: String,
    subtitle: String,
    options: List<String>,
    selected: String,
    onSelect: (Int) -> Unit,
) {
    // Each picker keeps its own open state, so opening one menu leaves the others closed.
    var expanded by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = bgSurface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label, color = textPrimary, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            // The Box anchors the dropdown to the value field so the menu opens over it.
            Box(contentAlignment = Alignment.TopStart) {
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { expanded = true },
                    shape = RoundedCornerShape(8.dp),
                    color = bgBase,
                ) {
                    Text(
                        selected,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        color = textPrimary,
                    )
                }
                // Choosing an item closes the menu first and then reports the item's index, not
                // its label.
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    options.forEachIndexed { idx, opt ->
                        DropdownMenuItem(
                            text = { Text(opt) },
                            onClick = { expanded = false; onSelect(idx) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Tapping anywhere on the card makes the playlist active; the delete icon only opens the
 * confirmation.
 */
@Composable
private fun PlaylistRow(
    playlist: Playlist,
    isActive: Boolean,
    onSetActive: () -> Unit,
    onDelete: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onSetActive() },
        shape = RoundedCornerShape(12.dp),
        color = bgSurface,
    ) {
        Row(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 28dp slot keeps names lined up whether or not the check mark is shown.
            Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                if (isActive) {
                    Icon(Icons.Filled.Check, contentDescription = "Aktiv", tint = accent)
                }
            }
            Spacer(Modifier.size(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(playlist.name, color = textPrimary, fontWeight = FontWeight.SemiBold)
                // The playlist's xtreamUsername is shown as the second line.
                Text(playlist.xtreamUsername, color = textSecondary, fontSize = 12.sp)
            }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Löschen", tint = danger) }
        }
    }
}

/**
 * Serves both PIN setup and PIN entry; title and hint default to the setup wording, and the caller
 * decides what a confirmed PIN means.
 */
@Composable
private fun PinSetupDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    error: String?,
    title: String = "PIN einrichten",
    hint: String = "Mindestens 4 Stellen. Wird zum Entsperren von Adult-Kategorien gebraucht.",
) {
    // The typed PIN stays inside the dialog and starts empty each time the dialog enters
    // composition; the caller sees it only on confirm.
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(pin) },
                colors = ButtonDefaults.buttonColors(containerColor = accent),
            ) { Text("Übernehmen") }
        },
        dismissButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = bgSurface),
            ) { Text("Abbrechen") }
        },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(hint, color = textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = pin, onValueChange = { pin = it.filter { c -> c.isDigit() }.take(8) },
                    label = { Text("PIN") },
                    singleLine = true,
                )
                // The caller's error text shows below the field until the caller clears it.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = danger, fontSize = 12.sp)
                }
            }
        },
        containerColor = bgBase,
    )
}
