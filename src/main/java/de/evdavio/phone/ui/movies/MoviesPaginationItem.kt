/*
 * Returns a grid item lambda that shows a pagination bar with the page read from state, the total
 * pages and the view model's previous and next actions.
 */
package de.evdavio.phone.ui.movies

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.evdavio.phone.ui.components.PaginationBar

internal fun MoviesPaginationItem(
    totalPages: Int,
    vm: MoviesViewModel,
    state: State<MoviesUiState>,
): @Composable LazyGridItemScope.() -> Unit = {
    PaginationBar(state.value.page, totalPages, vm::prevPage, vm::nextPage)
}
