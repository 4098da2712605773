/*
 * Builds the main screen as a column: a top bar, a row holding the side navigation and a content
 * panel, and a bottom bar that shows the active playlist. The side navigation reports clicks back
 * to HomeScreen. HomeScreen either switches the selected tab or, for the reload entry, starts
 * reloadPlaylists in a coroutine. Reload progress and results come back through two shared state
 * holders. One drives the spinner in the nav item, the other a short-lived toast drawn over the
 * content panel.
 */
package de.evdavio.phone.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.TvBottomBar
import de.evdavio.phone.ui.components.TvTopBar
import de.evdavio.phone.ui.live.LiveScreen
import de.evdavio.phone.ui.movies.MoviesScreen
import de.evdavio.phone.ui.series.SeriesScreen
import de.evdavio.phone.ui.settings.SettingsScreen
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.accentGradientEnd
import de.evdavio.phone.ui.theme.accentGradientStart
import de.evdavio.phone.ui.theme.accentSoft
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgGradientBottom
import de.evdavio.phone.ui.theme.bgGradientTop
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.borderSubtle
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Main screen: side navigation on the left, content panel on the right.
 * Side nav items are focusable, so they can be reached with DPAD navigation.
 */
@Composable
fun HomeScreen(
    container: AppContainer,
    onMovieClick: (Long) -> Unit,
    onSeriesClick: (Long) -> Unit,
    onLoggedOut: () -> Unit,
    onAddPlaylist: () -> Unit = {},
) {
    // rememberSaveable keeps the chosen tab across configuration changes. It starts on LIVE and is
    // never set to RELOAD, because onSelect intercepts that entry before it reaches this state.
    val selected = rememberSaveable { mutableStateOf(HomeTab.LIVE) }
    // It is called without an initial value, so observePlaylist returns a StateFlow. A null value
    // means there is no active playlist, which drives the bottom bar's fallback texts.
    val playlist = container.repository.observePlaylist().collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Plain remember means these reload flags belong to this composition only and are not restored
    // after recreation. reloadPlaylists resets reloading in its finally block.
    val reloading = remember { mutableStateOf(false) }
    // Holds the toast text, and null hides the toast. It is written by onSelect and
    // reloadPlaylists, and cleared by the timer in the content panel.
    val reloadMsg = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    listOf(bgGradientTop, bgBase, bgGradientBottom)
                )
            )
    ) {
        TvTopBar()

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SideNavigation(
                selected = selected.value,
                onSelect = { tab ->
                    if (tab == HomeTab.RELOAD) {
                        // Blocks a second reload while one is running, so repeated clicks on the
                        // entry are ignored until reloading returns to false.
                        if (!reloading.value) {
                            // Both flags are set before launching. The spinner and the progress
                            // toast appear at once, and a click that arrives before the coroutine
                            // starts is already blocked.
                            reloading.value = true
                            reloadMsg.value = "Aktualisiere Daten…"
                            // This scope is tied to HomeScreen's composition, so leaving the
                            // screen cancels a running reload. Even then, the finally block in
                            // reloadPlaylists still clears reloading.
                            scope.launch {
                                reloadPlaylists(container, reloadMsg, reloading)
                            }
                        }
                    } else {
                        selected.value = tab
                    }
                },
                reloading = reloading.value,
            )

            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(bgSurface.copy(alpha = 0.45f))
                    .border(1.dp, borderSubtle, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only the selected tab's screen is composed. Switching tabs removes the previous
                // screen from composition, together with any state it keeps in plain remember.
                when (selected.value) {
                    HomeTab.LIVE -> LiveScreen(container)
                    HomeTab.MOVIES -> MoviesScreen(container, onMovieClick)
                    HomeTab.SERIES -> SeriesScreen(container, onSeriesClick)
                    HomeTab.SETTINGS -> SettingsScreen(container, onLoggedOut, onAddPlaylist)
                    HomeTab.RELOAD -> Unit // never selected — handled by click-intercept above
                }
                // Toast for reload feedback, hidden again after 2.5 s.
                val msg = reloadMsg.value
                // The toast is drawn after the tab content inside the same Box, so it sits on top
                // of that content at the top center.
                if (msg != null) {
                    // The effect is keyed on the text. When the progress text is replaced by the
                    // result text, the effect restarts and the result gets its own full 2500 ms.
                    // If a reload takes longer than 2500 ms, the progress text disappears before
                    // the result arrives.
                    LaunchedEffect(msg) {
                        delay(2500)
                        reloadMsg.value = null
                    }
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // The accent background at 0.95 alpha keeps the message readable over any
                        // tab content behind it.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(accent.copy(alpha = 0.95f))
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            Text(
                                text = msg,
                                color = Color(0xFF1A1A2E),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }

        // The label prefers the playlist name and falls back to the Xtream user name. It is null
        // when there is no playlist or when both are null. The status reads Aktiviert whenever any
        // playlist is present, regardless of its name.
        TvBottomBar(
            playlist.value?.name ?: playlist.value?.xtreamUsername,
            if (playlist.value != null) "Aktiviert" else "Inaktiv",
            "https://tvportal.example",
        )
    }
}

/**
 * Renders one item per HomeTab entry in enum declaration order, so reordering the enum reorders
 * the menu. Only the RELOAD item gets the spinning flag, and only while a reload is running.
 */
@Composable
private fun SideNavigation(selected: HomeTab, onSelect: (HomeTab) -> Unit, reloading: Boolean) {
    Column(
        modifier = Modifier
            .width(280.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(bgSurface.copy(alpha = 0.65f))
            .border(1.dp, borderSubtle, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HomeTab.entries.forEach { tab ->
            SideNavItem(
                tab = tab,
                selected = selected == tab,
                onClick = { onSelect(tab) },
                spinning = tab == HomeTab.RELOAD && reloading,
            )
        }
    }
}

/**
 * Draws one nav entry whose background, icon and text color, and border follow a fixed priority:
 * selected beats focused, and focused beats idle. For example, a selected item that also has DPAD
 * focus keeps the gradient and the soft accent border, not the focus styling.
 */
@Composable
private fun SideNavItem(tab: HomeTab, selected: Boolean, onClick: () -> Unit, spinning: Boolean = false) {
    // The focusable and clickable modifiers share this one interaction source. Focus gained by
    // DPAD or by clicking is therefore seen by collectIsFocusedAsState and drives the colors
    // below.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val bgBrush = when {
        selected -> Brush.horizontalGradient(listOf(accentGradientStart, accentGradientEnd))
        isFocused -> SolidColor(accent.copy(alpha = 0.18f))
        else -> SolidColor(Color.Transparent)
    }
    val textColor = when {
        selected -> Color.White
        isFocused -> textPrimary
        else -> textSecondary
    }
    val borderColor = when {
        selected -> accentSoft
        isFocused -> accent
        else -> Color.Transparent
    }

    // indication = null turns off the default press effect. Visual feedback comes only from the
    // focus and selection colors computed above.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bgBrush)
            .border(2.dp, borderColor, RoundedCornerShape(10.dp))
            .focusable(interactionSource = interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(
            imageVector = tab.icon,
            contentDescription = tab.label,
            modifier = Modifier.size(22.dp),
            tint = textColor,
        )
        Text(
            text = tab.label,
            color = textColor,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
        // The weighted spacer takes all remaining width, which pushes the small spinner to the
        // right edge of the item.
        if (spinning) {
            Spacer(Modifier.weight(1f))
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = textColor,
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * "Neu laden": aktualisiert Live, VOD und Serien-Index der aktiven Playlist.
 * Das Ergebnis landet in [reloadMsg], danach wird [reloading] zurückgesetzt.
 */
suspend fun reloadPlaylists(container: AppContainer, reloadMsg: MutableState<String?>, reloading: MutableState<Boolean>) {
    // The current playlist is read once with first() rather than observed. The three syncs run one
    // after another. If any of them throws, the rest are skipped and the exception message becomes
    // the toast text.
    try {
        val p = container.repository.observePlaylist().first()
        if (p == null) {
            reloadMsg.value = "Keine aktive Playlist."
        } else {
            container.repository.syncLive(p)
            container.repository.syncVod(p)
            container.repository.syncSeriesIndex(p)
            reloadMsg.value = "Aktualisierung abgeschlossen."
        }
    } catch (t: Throwable) {
        reloadMsg.value = "Fehler: ${t.message}"
    } finally {
        // This always runs, after success, no playlist or an error alike, so the reload entry can
        // be clicked again and its spinner stops.
        reloading.value = false
    }
}
