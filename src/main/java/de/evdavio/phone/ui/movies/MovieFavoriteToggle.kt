/*
 * Toggles a movie's favorite status through the repository, suspending the caller.
 */
package de.evdavio.phone.ui.movies

import androidx.compose.runtime.MutableState
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.di.AppContainer

suspend fun AppContainer.toggleMovieFavorite(
    movie: VodItem,
    favoriteState: MutableState<Boolean>,
) {
    // The state takes the flag the repository returns rather than negating its own value.
    favoriteState.value = repository.toggleFavorite(FavoriteType.MOVIE, movie.id)
}
