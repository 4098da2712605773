/*
 * When invoked, writes the series name into the shared hoveredTitle state, so readers of that
 * state see it.
 */
package de.evdavio.phone.ui.series

import androidx.compose.runtime.MutableState

import de.evdavio.phone.data.model.SeriesItem

internal class SeriesHoverAction(
    private val series: SeriesItem,
    private val hoveredTitle: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        hoveredTitle.value = series.name
    }
}
