/*
 * Deletes the movie's watch entry in a coroutine, then gives the view model the current category
 * again.
 */
package de.evdavio.phone.ui.movies

import androidx.compose.runtime.State
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MovieRemoveAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val movie: VodItem,
    private val vm: MoviesViewModel,
    private val state: State<MoviesUiState>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            container.repository.removeWatchEntry(WatchType.MOVIE, movie.id)
            // This follows the removal call in the same coroutine, so it runs only after that call
            // returns.
            vm.setCategory(state.value.category)   // aktuelle Kategorie erneut setzen
        }
    }
}
