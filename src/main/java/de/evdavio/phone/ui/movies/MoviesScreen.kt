/*
 * Renders a movie browser: a category sidebar wrapped in a PIN gate on the left, and on the right
 * a status bar, sync progress, error text and a four-column poster grid that ends in a pagination
 * row. Screen state comes from the view model's state flow, collected with lifecycle awareness.
 * User input goes back through the view model's setters and refresh. Each card gets its open and
 * remove actions built from shared values. Card focus writes into one shared title variable that
 * the status bar shows in place of the movie count.
 */
package de.evdavio.phone.ui.movies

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
import androidx.compose.material.icons.outlined.Movie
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

import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.AdultPinGate
import de.evdavio.phone.ui.components.CategorySidebar
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.accentSoft
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.borderSubtle
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary
import de.evdavio.phone.util.CategoryFilter

import java.util.Locale

import kotlinx.coroutines.launch

@Composable
fun MoviesScreen(
    container: AppContainer,
    onMovieClick: (Long) -> Unit,
) {
    // The factory is only used when no view model of this type exists yet for the current owner,
    // so state survives recomposition.
    val vm: MoviesViewModel = viewModel(
        factory = MoviesViewModel.factory(container.repository, container.settings)
    )
    // The State holder itself is kept because the remove action and pagination item receive it;
    // the delegated `state` below only reads its current value.
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Ceiling division with a floor of one page, e.g. total 0 gives 1, total 48 with page size 24
    // gives 47/24+1 = 2, and total 50 gives 49/24+1 = 3.
    val totalPages = if (state.total <= 0) 1 else ((state.total - 1) / vm.pageSizeForUi) + 1
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // In the RECENT filter the cards get a remove button, and the open action is told about it.
    val isRecent = state.category == CategoryFilter.RECENT
    // Null until a card gains focus; nothing here clears it, so the last focused title stays in
    // the status bar until another card takes focus.
    var hoveredTitle by remember { mutableStateOf<String?>(null) }

    Row(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The sidebar selects through the gate's `select` lambda instead of calling setCategory
        // directly, so every category change passes the gate first.
        AdultPinGate(container, vm::setCategory) { select ->
            CategorySidebar(
                query = state.query,
                onQueryChange = vm::setQuery,
                categories = state.categories,
                activeCategory = state.category ?: "",
                onCategorySelect = { select(it.ifEmpty { null }) },
                totalCount = state.total,
                favoritesCount = null,
                recentCount = null,
                newCount = null,
                showVirtualFilters = true,
                showNew = true,
            )
        }

        // Weight 1 gives the content column all width left after the sidebar and spacing.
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
                // The focused card's title replaces the count text, e.g. "Filme — 120".
                Text(
                    text = hoveredTitle ?: "Filme — ${state.total}",
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Refresh is disabled while a sync runs, so a second sync cannot be started from
                // here until the first finishes.
                IconButton(onClick = vm::refresh, enabled = !state.syncing) {
                    Icon(Icons.Filled.Refresh, "Aktualisieren",
                        tint = if (state.syncing) textTertiary else textSecondary)
                }
            }
            // The bar appears in addition to the grid, so items stay visible during a sync.
            if (state.syncing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = accent)
            }
            state.error?.let {
                Text(
                    text = it,
                    color = danger,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                )
            }

            when {
                // Branch order matters: before the first load only a spinner is shown, and the
                // empty message needs a finished sync, so an empty list while syncing falls
                // through to the grid plus progress bar instead of flashing "Keine Filme
                // gefunden".
                !state.initialLoaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = accent)
                }
                state.items.isEmpty() && !state.syncing -> Empty()
                else -> {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(bottom = 12.dp),
                    ) {
                        // Keying by id keeps each card's focus and interaction state with its
                        // movie when the list changes; ids must be unique, since duplicate keys
                        // make the lazy grid throw.
                        items(state.items, key = { it.id }) { movie ->
                            MovieCard(
                                movie = movie,
                                onClick = MovieOpenAction(isRecent, scope, onMovieClick, movie, container, ctx),
                                onFocus = { hoveredTitle = movie.name },
                                onDelete = if (isRecent) MovieRemoveAction(scope, container, movie, vm, stateHolder) else null,
                            )
                        }
                        // A span of 4 matches the fixed column count, so the pagination row sits
                        // below the last card across the full width.
                        item(span = { GridItemSpan(4) }, content = MoviesPaginationItem(totalPages, vm, stateHolder))
                    }
                }
            }
        }
    }
}

@Composable
private fun MovieCard(
    movie: VodItem,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // One interaction source feeds both focusable and clickable, so focus from either path drives
    // the border and callback.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // Keyed on `focused` and placed inside the `if`, the effect leaves composition when focus is
    // lost and relaunches on the next gain, so onFocus fires once per focus gain rather than on
    // every recomposition.
    if (focused) LaunchedEffect(focused) { onFocus() }

    // The 3 dp border is always drawn, only transparent when unfocused, so focusing does not
    // change the card's size.
    val border = if (focused) accent else Color.Transparent

    Column(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bgSurface)
            .border(3.dp, border, RoundedCornerShape(10.dp))
            .focusable(interactionSource = interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
    ) {
        // The 2:3 box keeps poster height fixed by width, so cards in a row line up whether or not
        // an image loads.
        Box(
            modifier = Modifier
                .aspectRatio(2f / 3f)
                .background(bgElevated),
            contentAlignment = Alignment.Center,
        ) {
            // Without a poster URL a movie icon fills the box instead.
            if (movie.posterUrl != null) {
                AsyncImage(
                    model = movie.posterUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Outlined.Movie, contentDescription = null,
                    tint = textTertiary, modifier = Modifier.size(40.dp))
            }
            // Null or non-positive ratings show no badge; Locale.GERMANY gives a decimal comma,
            // e.g. 7.0 renders as "7,0".
            movie.rating?.takeIf { it > 0 }?.let {
                Box(
                    modifier = Modifier
                        .padding(6.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(accentSoft.copy(alpha = 0.9f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                        .align(Alignment.TopEnd),
                ) {
                    Text(String.format(Locale.GERMANY, "%.1f", movie.rating),
                        color = Color(0xFF1A1A2E),
                        fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The remove button only exists when a delete action was passed, which the screen does
            // only in the RECENT filter; it sits top-left so it does not cover the rating badge at
            // top-right.
            onDelete?.let { del ->
                Box(
                    modifier = Modifier
                        .padding(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.7f))
                        .align(Alignment.TopStart),
                ) {
                    // The icon button handles its own tap, separate from the card's click that
                    // opens the movie.
                    IconButton(onClick = del, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            }
        }
        // The name wraps to two lines at most, and the year row is omitted when the year is null.
        Column(Modifier.padding(10.dp)) {
            Text(movie.name, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2)
            movie.year?.let {
                Text(it.toString(), color = textTertiary, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Shown only after the initial load, when no items were returned and no sync is running.
 */
@Composable
private fun Empty() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.Movie, null, tint = textTertiary, modifier = Modifier.size(48.dp))
            Text("Keine Filme gefunden", color = textSecondary, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
