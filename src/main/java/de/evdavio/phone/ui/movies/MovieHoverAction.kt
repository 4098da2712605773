/*
 * Writes the movie's name into the shared hover state each time it is invoked.
 */
package de.evdavio.phone.ui.movies

import androidx.compose.runtime.MutableState
import de.evdavio.phone.data.model.VodItem

internal class MovieHoverAction(
    private val movie: VodItem,
    private val hoveredTitle: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        hoveredTitle.value = movie.name
    }
}
