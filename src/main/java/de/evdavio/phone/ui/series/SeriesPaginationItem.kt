/*
 * Draws a PaginationBar as a lazy grid item, with prev and next delegated to the view model.
 */
package de.evdavio.phone.ui.series

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import de.evdavio.phone.ui.components.PaginationBar

internal class SeriesPaginationItem(
    private val totalPages: Int,
    private val vm: SeriesViewModel,
    private val state: State<SeriesUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Page is read from state on each composition, while totalPages stays fixed at
        // construction.
        PaginationBar(
            page = state.value.page,
            totalPages = totalPages,
            onPrev = vm::prevPage,
            onNext = vm::nextPage,
        )
    }
}
