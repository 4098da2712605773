/*
 * Holds the state of the series screen: search text, category, page, loaded items, visible
 * categories, sync flag and error. Each user action first writes the new filter into `_state` and
 * then launches `reload`. `reload` takes a snapshot of that state and fetches either a special
 * list, filtered in memory, or one page from the repository. It writes the result back only if the
 * snapshot still matches. `doSync` rebuilds the repository's series index, then calls `reload`,
 * and tracks the sync flag and error around that work.
 */
package de.evdavio.phone.ui.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.evdavio.phone.data.model.Playlist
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

/**
 * ViewModel für die Serien-Tabs.
 */
class SeriesViewModel(
    private val repository: CheckTvRepository,
    private val settings: SettingsStore,
) : ViewModel() {

    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    val pageSizeForUi: Int = 60

    private var queryJob: Job? = null

    init {
        viewModelScope.launch {
            // Suspends until a playlist exists; the predicate rules out null, so the `!!` cannot
            // throw.
            val pl = repository.observePlaylist().first { it != null }!!
            // Initial: erst Index lesen. Wenn leer → genau EIN Sync triggern.
            reload()
            // A sync is started only when this first reload reports zero series.
            if (_state.value.total == 0) {
                doSync(pl)
            }
        }
    }

    fun setQuery(q: String) {
        _state.update { it.copy(query = q, page = 0) }
        queryJob?.cancel()
        queryJob = viewModelScope.launch {
            // Debounce: every call cancels the previous pending job, so only a reload 250 ms after
            // the last change runs.
            delay(250)
            reload()
        }
    }

    fun setCategory(c: String?) {
        _state.update { it.copy(category = c, page = 0) }
        viewModelScope.launch { reload() }
    }

    fun nextPage() {
        // Highest zero-based page index: total 121 gives 120 / 60 = 2 (pages 0 to 2), and total 0
        // is clamped to page 0.
        val maxPage = ((_state.value.total - 1).coerceAtLeast(0)) / pageSizeForUi
        if (_state.value.page < maxPage) {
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
            val pl = repository.currentPlaylist() ?: return@launch
            doSync(pl)
        }
    }

    private suspend fun reload() {
        val pl = repository.currentPlaylist() ?: return
        val s = _state.value
        val categories = repository.listSeriesCategories(pl.id)
        val adultOn = settings.adultFilterEnabled.first()
        // Adult items are hidden only when the filter is on and the chosen category is not itself
        // adult, so explicitly picking an adult category still shows its content.
        val exclude = adultOn && !isAdultCategory(s.category)
        val special = when (s.category) {
            CategoryFilter.FAVORITES -> repository.listFavoriteSeries(pl.id)
            CategoryFilter.NEW -> repository.listNewSeries(pl.id)
            CategoryFilter.RECENT -> repository.listRecentSeries(pl.id)
            else -> null
        }
        // Special lists are not paged: `total` is the size of the filtered list and the page index
        // is ignored.
        val (items, total) = if (special != null) {
            var all = special.filter { s.query.isBlank() ||
                it.name.contains(s.query, ignoreCase = true) }
            if (exclude) all = filterOutAdult(all) { it.category }
            all to all.size
        } else {
            // Adult-Inhalte ans Ende, falls Filter aus und keine Kategorie gewählt
            val pushAdult = !exclude && s.category == null
            // Offset is page times page size, e.g. page 2 starts at item 120.
            val page = repository.listSeries(
                playlistId = pl.id, category = s.category, query = s.query.takeIf { it.isNotBlank() },
                offset = s.page * pageSizeForUi, limit = pageSizeForUi,
                excludeAdult = exclude, pushAdultLast = pushAdult,
            )
            page.items to page.total
        }
        // Wenn Adult-Filter an ist, Erwachsenen-Kategorien aus der Navigation nehmen.
        val visibleCategories = if (adultOn) {
            categories.filterNot { isAdultCategory(it) }
        } else {
            // Adult-Kategorien ans Ende sortieren.
            sortCategoriesAdultLast(categories)
        }
        // A newer category, page or query has its own reload, so this older result is dropped.
        _state.update {
            // Compares against the snapshot `s` taken at the start of this reload.
            if (it.category != s.category || it.page != s.page || it.query != s.query) it
            else it.copy(
                items = items, total = total, categories = visibleCategories, initialLoaded = true,
            )
        }
    }

    private suspend fun doSync(pl: Playlist) {
        // Clears any earlier error so a new attempt starts clean.
        _state.update { it.copy(syncing = true, error = null) }
        try {
            repository.syncSeriesIndex(pl)
            reload()
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            _state.update { it.copy(error = e.message ?: "Sync fehlgeschlagen") }
        } finally {
            // Runs on success and failure alike, so the syncing flag never stays set.
            _state.update { it.copy(syncing = false) }
        }
    }

    companion object {
        /**
         * Lets a `ViewModelProvider` build this class with the repository and settings it needs.
         */
        fun factory(repo: CheckTvRepository, settings: SettingsStore): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { SeriesViewModel(repo, settings) }
            }
    }
}
