/*
 * Shows live TV: a category sidebar, a status bar with a refresh button, a paged channel list, and
 * an EPG panel for the last tapped channel. Query, category, paging, sync status and errors all
 * come from the LiveViewModel state flow, and the screen only forwards user actions to it. Each
 * row's favourite state and the EPG are loaded straight from the repository, in coroutines tied to
 * their composables and keyed on the channel id. Tapping a row both selects it for the EPG panel
 * and starts PlayerActivity in live mode.
 */
package de.evdavio.phone.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import coil3.compose.AsyncImage

import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.EpgEntry
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.AdultPinGate
import de.evdavio.phone.ui.components.CategorySidebar
import de.evdavio.phone.ui.components.PaginationBar
import de.evdavio.phone.ui.player.PlayerActivity
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.borderSubtle
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Live-TV: links die Kategorien-Sidebar, rechts Status-Zeile, Senderliste mit Pager
 * und darunter das EPG des zuletzt gewaehlten Senders.
 */
@Composable
fun LiveScreen(container: AppContainer) {
    // The factory builds the view model from the container's repository and settings. viewModel()
    // keeps one instance across recompositions and configuration changes.
    val vm: LiveViewModel = viewModel(
        factory = LiveViewModel.factory(container.repository, container.settings)
    )
    // Collected with the lifecycle, so the flow is only observed while the screen is at least
    // started.
    val state by vm.state.collectAsStateWithLifecycle()
    // Ceiling division that never yields fewer than one page.
    val totalPages = if (state.total <= 0) 1 else (state.total - 1) / vm.pageSizeForUi + 1
    // Captured here because the click lambda needs a Context for PlayerActivity.start, and
    // LocalContext cannot be read inside that lambda.
    val ctx = LocalContext.current
    // The channel whose EPG is shown; none until a row is tapped.
    var selected by remember { mutableStateOf<Channel?>(null) }

    Row(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Category picks go through the select function the gate supplies, not straight to
        // vm::setCategory. The gate itself is handed vm::setCategory.
        AdultPinGate(container, vm::setCategory) { select ->
            CategorySidebar(
                query = state.query,
                onQueryChange = vm::setQuery,
                categories = state.categories,
                activeCategory = state.category ?: "",
                // The sidebar reports "Alle" as "", which the view model expects as null.
                onCategorySelect = { c -> select(c.ifEmpty { null }) },
                totalCount = state.total,
                favoritesCount = null,
                recentCount = null,
                // Live TV has no "Neu" entry.
                newCount = null,
            )
        }

        Column(
            modifier = Modifier.fillMaxHeight().weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Status bar
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(bgSurface.copy(alpha = 0.55f))
                    .border(1.dp, borderSubtle, RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows state.total, the size of the whole result, which also drives the page
                // count, not just the rows on this page.
                Text(
                    text = "Live TV — ${state.total}",
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Disabled while syncing, so a second refresh cannot start on top of a running one.
                IconButton(onClick = vm::refresh, enabled = !state.syncing) {
                    // The greyed tint matches the disabled button while a sync runs.
                    Icon(Icons.Filled.Refresh, "Aktualisieren",
                        tint = if (state.syncing) textTertiary else textSecondary)
                }
            }
            // The bar shows only during a sync, and the list below stays in place.
            if (state.syncing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = accent)
            }
            // An error appears above the list without hiding it, so the rows already loaded stay
            // usable.
            state.error?.let {
                Text(
                    text = it,
                    color = danger,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                )
            }

            // Weighted to take all leftover height, which keeps the pager and the EPG panel pinned
            // below the list.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Branch order matters. The spinner wins before the first load, the empty state
                // needs both no rows and no running sync, and every other case renders the list.
                when {
                    // Spinner until the first load completes, so the empty state does not flash.
                    !state.initialLoaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = accent)
                    }
                    // While a sync runs with no rows yet, this branch is skipped and an empty list
                    // is composed instead of the empty message.
                    state.items.isEmpty() && !state.syncing -> Empty()
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        contentPadding = PaddingValues(bottom = 8.dp),
                    ) {
                        // Keyed by id, so ids must be unique within the page.
                        items(state.items, key = { it.id }) { ch ->
                            ChannelRow(
                                container = container,
                                channel = ch,
                                selected = selected?.id == ch.id,
                                onClick = {
                                    selected = ch
                                    PlayerActivity.start(
                                        ctx,
                                        ch.streamUrl,
                                        ch.name,
                                        isLive = true,
                                        watchType = WatchType.CHANNEL,
                                        itemId = ch.id,
                                    )
                                },
                            )
                        }
                    }
                }
            }
            // PaginationBar draws nothing while there is only one page.
            if (state.initialLoaded) {
                // Example: a total of 101 with a page size of 50 gives (101 - 1) / 50 + 1 = 3
                // pages, and a total of 0 gives 1.
                PaginationBar(state.page, totalPages, vm::prevPage, vm::nextPage)
            }
            // Set by a row tap just before the player opens, so on return the panel shows that
            // channel. It stays across page changes because rows are matched by id, and nothing in
            // this screen sets it back to null.
            selected?.let { EpgPanel(container, it) }
        }
    }
}

/**
 * Draws one channel row: a logo or fallback icon, the name, and a favourite toggle. The row and
 * its heart button take separate clicks. The heart's state is loaded from the repository for each
 * channel and then replaced by whatever toggleFavorite returns.
 */
@Composable
private fun ChannelRow(
    container: AppContainer,
    channel: Channel,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Tied to this row's composition, so a toggle still running is cancelled if the row leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // One source feeds both the focus border and the click handler, so D-pad focus and presses are
    // tracked together. With indication set to null, the border is the only focus cue.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // Keyed on the channel id, so a recycled row never shows another channel's heart.
    var isFavorite by remember(channel.id) { mutableStateOf(false) }
    // Until the lookup returns, the heart shows as not a favourite. A new channel id restarts the
    // lookup.
    LaunchedEffect(channel.id) {
        isFavorite = container.repository.isFavorite(FavoriteType.CHANNEL, channel.id)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) accent.copy(alpha = 0.15f) else bgSurface)
            .border(2.dp, if (focused) accent else Color.Transparent, RoundedCornerShape(10.dp))
            .focusable(interactionSource = interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(width = 56.dp, height = 40.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(bgElevated),
            contentAlignment = Alignment.Center,
        ) {
            // Without a logo URL, a generic live-TV icon fills the 56x40 box.
            if (channel.logoUrl != null) {
                AsyncImage(
                    model = channel.logoUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(4.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Icon(Icons.Outlined.LiveTv, contentDescription = null,
                    tint = textTertiary, modifier = Modifier.size(22.dp))
            }
        }
        // The weight lets the name take the free width and cut off at one line, which keeps the
        // heart at the right edge.
        Text(
            text = channel.name,
            color = textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        IconButton(
            onClick = {
                // The heart shows the state the repository returns, not a local flip.
                scope.launch {
                    // Each tap launches its own toggle, and each result overwrites the heart when
                    // it arrives.
                    isFavorite = container.repository.toggleFavorite(FavoriteType.CHANNEL, channel.id)
                }
            },
        ) {
            Icon(
                imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = "Favorit",
                tint = if (isFavorite) accent else textSecondary,
            )
        }
    }
}

/**
 * Current programme with its times plus the titles of the following ones. A failed load, or an
 * empty list, shows "Kein EPG verfuegbar".
 */
@Composable
private fun EpgPanel(container: AppContainer, channel: Channel) {
    // Null means still loading. Keyed on the channel id, so switching channels starts blank
    // instead of showing the previous programme.
    var entries by remember(channel.id) { mutableStateOf<List<EpgEntry>?>(null) }
    var failed by remember(channel.id) { mutableStateOf(false) }
    // Any exception from shortEpg sets failed and leaves entries null. A success stores the list,
    // which may be empty.
    LaunchedEffect(channel.id) {
        runCatching { container.repository.shortEpg(channel) }
            .onSuccess { entries = it }
            .onFailure { failed = true }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bgSurface.copy(alpha = 0.55f))
            .border(1.dp, borderSubtle, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(channel.name, color = textTertiary, fontSize = 11.sp, maxLines = 1)
        val list = entries
        when {
            // failed is checked first because a failed load leaves entries null, which would
            // otherwise read as still loading.
            failed || (list != null && list.isEmpty()) ->
                Text("Kein EPG verfuegbar", color = textSecondary, fontSize = 13.sp)
            list == null -> Text("Lade…", color = textTertiary, fontSize = 13.sp)
            else -> {
                // Read once per composition, so the current entry only moves on when the panel
                // recomposes.
                val now = System.currentTimeMillis()
                // The current entry is the first one not yet ended; entries without an end count
                // as running. If all have ended, the first one is shown.
                val currentIdx = list.indexOfFirst { (it.endMs ?: Long.MAX_VALUE) > now }
                    .coerceAtLeast(0)
                // Example: with entries ending at 10:00, 11:00 and 12:00, a time of 10:30 gives
                // index 1. The 11:00 entry is then current, and only the 12:00 one is listed below
                // it.
                val current = list[currentIdx]
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // When the start or end is missing, the time is left out and only the title
                    // shows.
                    timeRange(current)?.let {
                        Text(it, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Text(current.title, color = textPrimary, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
                // Entries that have already ended are skipped, and every later entry follows as a
                // title only.
                list.drop(currentIdx + 1).forEach { next ->
                    Text(next.title, color = textSecondary, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
    }
}

/** "HH:mm – HH:mm", or null when either time is missing. */
private fun timeRange(e: EpgEntry): String? {
    val start = e.startMs ?: return null
    val end = e.endMs ?: return null
    // Formatted in the device time zone, so a start at 20:15 and an end at 21:00 give "20:15 –
    // 21:00".
    val fmt = SimpleDateFormat("HH:mm", Locale.GERMANY)
    return "${fmt.format(Date(start))} – ${fmt.format(Date(end))}"
}

/**
 * Shown only after the first load, while no sync runs, when the page has no channels.
 */
@Composable
private fun Empty() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.LiveTv, null, tint = textTertiary, modifier = Modifier.size(48.dp))
            Text("Keine Sender gefunden", color = textSecondary, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
