/*
 * Holds the paged, searchable movie list for one playlist in a single state flow that the UI
 * observes. Each user action (query, category or page) first updates the state and then runs
 * reload. Reload reads the categories and the adult-filter setting, then loads either a special
 * list or one page from the repository. Results are written back only if category, page and query
 * still match the snapshot taken when reload began, so slower, outdated loads are discarded. On
 * start it waits for a playlist, loads once and syncs only if that load finds no items; refresh
 * always syncs.
 */
package de.evdavio.phone.ui.movies

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.data.settings.SettingsStore
import de.evdavio.phone.util.CategoryFilter
import de.evdavio.phone.util.filterOutAdult
import de.evdavio.phone.util.isAdultCategory
import de.evdavio.phone.util.sortCategoriesAdultLast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MoviesViewModel(
    private val repository: CheckTvRepository,
    private val settings: SettingsStore,
) : ViewModel() {

    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state.asStateFlow()
    /**
     * Items per page; nextPage and the offset passed to listVod both use it, so page n starts at
     * item n * 60.
     */
    val pageSizeForUi: Int = 60

    /**
     * The pending debounced query reload, kept so that a new keystroke can cancel it.
     */
    private var queryJob: Job? = null

    init {
        viewModelScope.launch {
            // Suspends until the repository emits a non-null playlist; the !! only narrows the
            // type, since first returns only a value that passes the predicate.
            val playlist = repository.observePlaylist().first { it != null }!!
            reload()
            // If the first load finds zero items, a sync runs; otherwise stored data is shown
            // without syncing.
            if (_state.value.total == 0) {
                doSync(playlist)
            }
        }
    }

    fun setQuery(q: String) {
        // Page resets to 0 because the old page index may lie beyond the results of the new query.
        _state.update { it.copy(query = q, page = 0) }
        queryJob?.cancel()
        queryJob = viewModelScope.launch {
            // Waits 250 ms so that rapid typing triggers only one reload; cancelling the previous
            // job drops its pending delay.
            delay(250)
            reload()
        }
    }

    fun setCategory(c: String?) {
        _state.update { it.copy(category = c, page = 0) }
        viewModelScope.launch { reload() }
    }

    fun nextPage() {
        // Last valid page index: with a total of 121 and 60 per page, (121 - 1) / 60 = 2; a total
        // of 0 gives 0, so the page never advances.
        val max = (_state.value.total - 1).coerceAtLeast(0) / pageSizeForUi
        if (_state.value.page < max) {
            _state.update { it.copy(page = it.page + 1) }
            viewModelScope.launch { reload() }
        }
    }

    fun prevPage() {
        if (_state.value.page > 0) {
            _state.update { it.copy(page = it.page - 1) }
            viewModelScope.launch { reload() }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Does nothing when no playlist is selected yet.
            val playlist = repository.currentPlaylist() ?: return@launch
            doSync(playlist)
        }
    }

    private suspend fun reload() {
        val playlist = repository.currentPlaylist() ?: return
        // Snapshot of the state this reload works for, compared again before writing.
        val s = _state.value
        val rawCats = repository.listVodCategories(playlist.id)
        val adultFilterOn = settings.adultFilterEnabled.first()
        // Adult items are only filtered out when the filter is on and the
        // adult category itself is not selected.
        val applyAdultFilter = adultFilterOn && !isAdultCategory(s.category)
        // Special categories are loaded unpaged and filtered locally.
        val special: List<VodItem>? = when (s.category) {
            CategoryFilter.FAVORITES -> repository.listFavoriteMovies(playlist.id)
            CategoryFilter.NEW -> repository.listNewMovies(playlist.id)
            CategoryFilter.RECENT -> repository.listRecentMovies(playlist.id)
            else -> null
        }
        // A blank query means no text filter.
        val query = s.query.takeIf { it.isNotBlank() }
        val items: List<VodItem>
        val total: Int
        if (special != null) {
            // Special lists are matched by name, case-insensitively, here rather than in the
            // repository, and total is the whole filtered size.
            var filtered = special.filter { query == null || it.name.contains(query, ignoreCase = true) }
            if (applyAdultFilter) filtered = filterOutAdult(filtered) { it.category }
            items = filtered
            total = filtered.size
        } else {
            // Without a selected category and without adult filtering,
            // adult items are pushed to the end of the list.
            val pushAdultLast = !applyAdultFilter && s.category == null
            val page = repository.listVod(
                playlistId = playlist.id,
                category = s.category,
                query = query,
                offset = s.page * pageSizeForUi,
                limit = pageSizeForUi,
                excludeAdult = applyAdultFilter,
                pushAdultLast = pushAdultLast,
            )
            items = page.items
            total = page.total
        }
        // With the adult filter on, adult categories are hidden from the chips;
        // otherwise they are sorted to the end.
        val visibleCats = if (adultFilterOn) rawCats.filterNot { isAdultCategory(it) }
        else sortCategoriesAdultLast(rawCats)
        // A newer category, page or query has its own reload, so this older result is dropped.
        _state.update {
            if (it.category != s.category || it.page != s.page || it.query != s.query) it
            else it.copy(items = items, total = total, categories = visibleCats, initialLoaded = true)
        }
    }

    private suspend fun doSync(playlist: Playlist) {
        // Clears any earlier error before syncing; syncing stays true until the finally block.
        _state.update { it.copy(syncing = true, error = null) }
        try {
            repository.syncVod(playlist)
            reload()
        } catch (e: Exception) {
            // Falls back to a fixed German message when the exception has none.
            _state.update { it.copy(error = e.message ?: "Sync fehlgeschlagen") }
        } finally {
            // Runs after success, failure or cancellation, so syncing is reset whenever the call
            // ends.
            _state.update { it.copy(syncing = false) }
        }
    }

    companion object {
        /**
         * Builds a factory so that the view model can receive the repository and the settings
         * store through its constructor.
         */
        fun factory(repo: CheckTvRepository, settings: SettingsStore): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { MoviesViewModel(repo, settings) }
            }
    }
}
