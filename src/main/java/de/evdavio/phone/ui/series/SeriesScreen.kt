/*
 * Renders the series browser: a PIN-gated category sidebar on the left and, on the right, a status
 * header, a sync bar, error text and a four-column card grid that ends in a pager. State flows one
 * way from SeriesViewModel, collected with lifecycle awareness. User actions go back to the view
 * model through method references: query, category, refresh and page changes. Card focus writes
 * the focused series name into local state, and the header shows that name instead of the default
 * count label. Until the first load finishes the grid is replaced by a spinner, and once loaded it
 * is replaced by a placeholder when there are no items and no sync is running.
 */
package de.evdavio.phone.ui.series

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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.AdultPinGate
import de.evdavio.phone.ui.components.CategorySidebar
import de.evdavio.phone.util.CategoryFilter
import kotlinx.coroutines.launch

/**
 * Serien-Übersicht: links die Kategorien-Sidebar, rechts Status-Zeile
 * mit Aktualisieren-Button und ein Karten-Grid (4 Spalten) mit Pager am Ende.
 */
@Composable
fun SeriesScreen(container: AppContainer, onSeriesClick: (Long) -> Unit,) {
    // The factory builds the view model from the container's repository and settings, and
    // viewModel returns the same instance across recompositions.
    val vm: SeriesViewModel = viewModel(factory = SeriesViewModel.factory(container.repository, container.settings))
    // The State object is kept apart from the delegated value below because SeriesRemoveAction is
    // given stateHolder itself rather than a snapshot of the state.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Ceiling division of total by page size, never fewer than one page. With a page size of 20, a
    // total of 45 gives 44 / 20 + 1 = 3 and 40 gives 39 / 20 + 1 = 2, while a total of 0 or less
    // gives 1. pageSizeForUi is a divisor here, so it must be positive.
    val totalPages = if (state.total <= 0) 1 else (state.total - 1) / vm.pageSizeForUi + 1
    val ctx = LocalContext.current
    // This scope is cancelled when the screen leaves composition, and it is handed to the click
    // and remove actions of every card.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The RECENT category is the only one whose cards get a delete button. Every other
    // category passes null for onDelete.
    val isRecent = state.category == CategoryFilter.RECENT
    // Status-Bereich oben zeigt den zuletzt fokussierten Titel.
    // Standard: "Serien — X".
    var hoveredTitle by androidx.compose.runtime.remember {
        // Null means no card has had focus yet. Only a card's onFocus ever sets this value, so the
        // header keeps the last focused title even after focus moves off the grid.
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }

    // The sidebar uses an empty string for "no category". A null category is therefore shown as
    // "", and a selected "" is turned back into null before it goes through the gate's select
    // callback. The content column after the sidebar takes all remaining width through weight(1f).
    Row(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ── Linke Sidebar ─────────────────────────────────────────────────
        AdultPinGate(container, vm::setCategory) { select ->
            CategorySidebar(
                query = state.query, onQueryChange = vm::setQuery,
                categories = state.categories,
                activeCategory = state.category ?: "", onCategorySelect = { select(it.ifEmpty { null }) },
                totalCount = state.total,
                favoritesCount = null, recentCount = null, newCount = null, showVirtualFilters = true, showNew = true,
            )
        }

        // ── Rechte Inhalts-Liste ──────────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxHeight().weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Header-Zeile: Status (oberer Bereich) + Aktualisieren-Button.
            // Oben zeigen wir den aktuell fokussierten Titel (oder Standard-Label).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(de.evdavio.phone.ui.theme.bgSurface.copy(alpha = 0.55f))
                    .border(1.dp, de.evdavio.phone.ui.theme.borderSubtle, RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Standard-Label "Serien — X", wenn nichts fokussiert ist.
                Text(
                    text = hoveredTitle ?: "Serien — ${state.total}",
                    color = de.evdavio.phone.ui.theme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Refresh is disabled while a sync is running, so this button cannot start a
                // second one. The tint switches to the tertiary color to match the disabled state.
                IconButton(onClick = vm::refresh, enabled = !state.syncing) {
                    Icon(
                        Icons.Filled.Refresh,
                        contentDescription = "Aktualisieren",
                        tint = if (state.syncing) de.evdavio.phone.ui.theme.textTertiary
                               else de.evdavio.phone.ui.theme.textSecondary,
                    )
                }
            }
            // Sync-Indikator (schmaler Streifen unter dem Header)
            if (state.syncing) {
                // Shown only while syncing, above the grid rather than in place of it, so items
                // already loaded stay visible.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = de.evdavio.phone.ui.theme.accent,
                )
            }
            // A non-null error is shown as a small line above the grid and does not hide the
            // items.
            state.error?.let { msg ->
                Text(text = msg, color = de.evdavio.phone.ui.theme.danger, fontSize = 12.sp)
            }

            // Cards-Grid mit fester Spaltenzahl (4).
            // Initial-Load-Phase: nur Spinner zeigen, damit der Empty-State
            // nicht aufblitzt, solange noch geladen wird.
            if (!state.initialLoaded) {
                // The initialLoaded check comes first, so the spinner wins even when items is
                // still empty. Swapping the branch order would let the empty state flash during
                // the first load.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = de.evdavio.phone.ui.theme.accent)
                }
            } else if (state.items.isEmpty() && !state.syncing) {
                // Reached only after the first load, with no items and no sync running. An empty
                // list during a sync falls through to the grid, which then holds nothing but the
                // footer item.
                Empty()
            } else LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Stabile Keys je Serie.
                items(state.items, key = { it.id }) { s ->
                    SeriesCard(
                        series = s,
                        onClick = SeriesClickAction(isRecent, scope, onSeriesClick, s, container, ctx),
                        onFocus = { hoveredTitle = s.name },
                        onDelete = if (isRecent) SeriesRemoveAction(scope, container, s, vm, stateHolder) else null,
                    )
                }
                // Footer als voller Span am Listenende: "Seite N / M" + Vor/Zurück.
                item(span = { GridItemSpan(4) }) {
                    // Pager nur, wenn es mehr als eine Seite gibt.
                    if (totalPages > 1) Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Pages are zero-based, so Back is disabled on page 0.
                        OutlinedButton(
                            onClick = vm::prevPage,
                            enabled = state.page > 0,
                            shape = RoundedCornerShape(8.dp),
                        ) { Text("← Zurück") }
                        // The label shows the zero-based page plus one. Page 0 of 3 pages reads
                        // "Seite 1 / 3".
                        Text(
                            text = "Seite ${state.page + 1} / $totalPages",
                            color = de.evdavio.phone.ui.theme.textSecondary,
                        )
                        // Forward is enabled while page + 1 < totalPages. On page 2 of 3 pages, 3
                        // < 3 is false, so the button is disabled.
                        OutlinedButton(
                            onClick = vm::nextPage,
                            enabled = (state.page + 1) < totalPages,
                            shape = RoundedCornerShape(8.dp),
                        ) { Text("→") }
                    }
                }
            }
        }
    }
}

/**
 * One card: a 2:3 poster area with an optional rating badge at the top right and an optional
 * remove button at the top left, followed by the name and year. A single interaction source is
 * shared by focusable and clickable, so DPAD focus drives both the border color and the onFocus
 * callback.
 */
@Composable
private fun SeriesCard(
    series: SeriesItem,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // DPAD-Fokus → Card erhält accent-Border + onFocus-Callback (füllt den
    // oberen Status-Bereich mit dem Titel).
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // The effect is called only inside the focused branch. It leaves composition when focus is
    // lost, so each new gain of focus starts it again and calls onFocus once.
    if (isFocused) LaunchedEffect(isFocused) { onFocus() }
    // Clip comes before background and border so both follow the rounded corners. The border is
    // always 3 dp wide and only turns transparent when unfocused, so gaining focus does not change
    // the card's size.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(de.evdavio.phone.ui.theme.bgSurface)
            .border(
                width = 3.dp,
                color = if (isFocused) de.evdavio.phone.ui.theme.accent else androidx.compose.ui.graphics.Color.Transparent,
                shape = RoundedCornerShape(10.dp),
            )
            .focusable(true, interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,              // Fokus-Feedback = eigener Border
                onClick = onClick,
            ),
    ) {
        // The elevated background fills the poster area and remains visible as a backdrop behind
        // the placeholder icon when there is no poster.
        Box(
            modifier = Modifier
                .aspectRatio(2f / 3f)
                .background(de.evdavio.phone.ui.theme.bgElevated),
            contentAlignment = Alignment.Center,
        ) {
            // With a poster URL, Coil loads the image and crops it to fill the 2:3 box. Without
            // one, a TV icon is shown instead.
            if (series.posterUrl != null)
                AsyncImage(
                    model = series.posterUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            else
                Icon(
                    Icons.Outlined.Tv,
                    contentDescription = null,
                    tint = de.evdavio.phone.ui.theme.textTertiary,
                    modifier = Modifier.size(40.dp),
                )
            // oben rechts: Rating
            if ((series.rating ?: 0.0) > 0.0)
                // The badge appears only for a rating above zero, and a null rating counts as
                // zero, so both null and 0.0 hide it.
                Box(
                    modifier = Modifier
                        .padding(6.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(de.evdavio.phone.ui.theme.accentSoft.copy(alpha = 0.9f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                        .align(Alignment.TopEnd),
                ) {
                    // The German locale gives a comma as the decimal mark, with one digit after
                    // it. A rating of 7.86 is shown as "7,9".
                    Text(
                        text = "%.1f".format(java.util.Locale.GERMANY, series.rating),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF1A1A2E),
                    )
                }
            // Entfernen aus "Zuletzt gesehen": oben links
            if (onDelete != null)
                // onDelete is non-null only for cards in the RECENT category, so only those cards
                // show this button.
                Box(
                    modifier = Modifier
                        .padding(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.7f))
                        .align(Alignment.TopStart),
                ) {
                    // This button has its own click handler, which is separate from the card's
                    // onClick.
                    IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Aus Zuletzt entfernen",
                            tint = de.evdavio.phone.ui.theme.textPrimary,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
        }
        // Long names wrap to at most two lines.
        Column(Modifier.padding(10.dp)) {
            Text(
                text = series.name,
                color = de.evdavio.phone.ui.theme.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
            // The year line is left out when year is null, so cards without a year are shorter.
            if (series.year != null)
                Text(
                    text = series.year.toString(),
                    color = de.evdavio.phone.ui.theme.textTertiary,
                    fontSize = 11.sp,
                )
        }
    }
}

/**
 * Centered placeholder with a TV icon and a "no series found" message, filling the space where the
 * grid would be.
 */
@Composable
private fun Empty() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Outlined.Tv,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = de.evdavio.phone.ui.theme.textTertiary,
            )
            Text(
                "Keine Serien gefunden",
                color = de.evdavio.phone.ui.theme.textSecondary,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
