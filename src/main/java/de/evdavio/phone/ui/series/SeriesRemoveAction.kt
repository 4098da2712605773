/*
 * Removes a series from watch history in a coroutine, then calls setCategory with the current
 * category from state.
 */
package de.evdavio.phone.ui.series

import androidx.compose.runtime.State

import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.di.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesRemoveAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val series: SeriesItem,
    private val vm: SeriesViewModel,
    private val state: State<SeriesUiState>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            container.repository.removeSeriesFromHistory(series.id)
            // Runs after the removal returns and reads the category current at that moment.
            vm.setCategory(state.value.category)
        }
    }
}
