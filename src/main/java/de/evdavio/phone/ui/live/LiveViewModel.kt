/*
 * Drives a paged live-channel list, holding the query, category, page, results, category choices
 * and sync status in one state flow. Each setter first writes the new filter into state, then
 * launches reload. Reload reads the current playlist and either loads favorites or recents in full
 * and filters them by name in memory, or fetches one page from the repository. It writes the
 * result back only if the filter still matches. Startup and refresh both go through doSync, which
 * syncs, reloads and records errors.
 */
package de.evdavio.phone.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.data.settings.SettingsStore
import de.evdavio.phone.util.CategoryFilter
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

class LiveViewModel(
    private val repository: CheckTvRepository,
    private val settings: SettingsStore,
) : ViewModel() {

    private val _state = MutableStateFlow(LiveUiState())
    val state: StateFlow<LiveUiState> = _state.asStateFlow()

    /**
     * Holds the pending debounced search reload, so each keystroke cancels the reload from the
     * previous one.
     */
    private var queryJob: Job? = null

    private val pageSize = 100
    val pageSizeForUi: Int get() = pageSize

    init {
        viewModelScope.launch {
            // Warte bis eine Playlist aktiv ist, dann erste Seite laden.
            val active = repository.observePlaylist().first { it != null }!!
            reload()
            // Syncs only when the first load reports zero channels for the default filter.
            if (_state.value.total == 0) doSync(active)
        }
    }

    fun setQuery(q: String) {
        _state.update { it.copy(query = q, page = 0) }
        queryJob?.cancel()
        // Waits 250 ms after the last change before querying; the page was already reset to 0
        // above, so results start at the first page.
        queryJob = viewModelScope.launch { delay(250); reload() }
    }

    fun setCategory(c: String?) {
        _state.update { it.copy(category = c, page = 0) }
        viewModelScope.launch { reload() }
    }

    fun nextPage() {
        // Last zero-based page index: total 250 gives 249 / 100 = 2, so pages 0 to 2 are allowed;
        // total 0 gives 0, so nextPage does nothing.
        val maxPage = ((_state.value.total - 1).coerceAtLeast(0)) / pageSize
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
        // Without an active playlist nothing is loaded and state stays untouched.
        val pl = repository.currentPlaylist() ?: return
        // Snapshot of the filter taken before the suspending calls; the final update compares
        // against it.
        val s = _state.value
        val rawCats = repository.listChannelCategories(pl.id)
        val adultFilterOn = settings.adultFilterEnabled.first()
        // Ist eine Erwachsenen-Kategorie ausdrücklich gewählt, bleibt der
        // SQL-Ausschluss aus.
        val excludeAdultBySql = adultFilterOn && !isAdultCategory(s.category)

        val items: List<Channel>
        val total: Int
        // Favorites and recents are not paged: the whole list is loaded and filtered by
        // case-insensitive name, and total is the filtered size, so the page value is ignored.
        if (s.category == CategoryFilter.FAVORITES) {
            val all = repository.listFavoriteChannels(pl.id)
            val filtered = if (s.query.isBlank()) all else all.filter { it.name.contains(s.query, ignoreCase = true) }
            items = filtered; total = filtered.size
        } else if (s.category == CategoryFilter.RECENT) {
            val all = repository.listRecentChannels(pl.id)
            val filtered = if (s.query.isBlank()) all else all.filter { it.name.contains(s.query, ignoreCase = true) }
            items = filtered; total = filtered.size
        } else {
            // The offset comes from the zero-based page, so page 2 starts at channel 200.
            val page = repository.listChannels(
                playlistId = pl.id,
                category = s.category,
                query = s.query.ifBlank { null },
                offset = s.page * pageSize,
                limit = pageSize,
                excludeAdult = excludeAdultBySql,
                // Porno-Kategorien nur ans absolute Ende — wenn nicht gefiltert
                // wird (Erwachsenen-Filter aus). Bei aktivem Filter ist die
                // Kategorie ohnehin komplett versteckt.
                pushAdultLast = !excludeAdultBySql && s.category == null,
            )
            items = page.items; total = page.total
        }
        // Erwachsenen-Kategorien aus der Auswahl entfernen — ohne Filter bleiben
        // sie sichtbar, ans absolute Ende gesetzt (Familien-Inhalte vorn).
        val cats = if (adultFilterOn) rawCats.filterNot { isAdultCategory(it) }
                   else sortCategoriesAdultLast(rawCats)
        // A newer category, page or query has its own reload, so this older result is dropped.
        _state.update {
            if (it.category != s.category || it.page != s.page || it.query != s.query) it
            else it.copy(items = items, total = total, categories = cats, initialLoaded = true)
        }
    }

    private suspend fun doSync(playlist: Playlist) {
        // Clears any old error and marks syncing before the network work starts; finally resets
        // the flag on both success and failure.
        _state.update { it.copy(syncing = true, error = null) }
        try {
            repository.syncLive(playlist); reload()
        } catch (e: Exception) {
            // Shows the exception message, or a fixed fallback text when the message is null.
            _state.update { it.copy(error = e.message ?: "Sync fehlgeschlagen") }
        } finally {
            _state.update { it.copy(syncing = false) }
        }
    }

    companion object {
        /**
         * Lets the framework create this view model with its repository and settings, since it has
         * no no-argument constructor.
         */
        fun factory(repo: CheckTvRepository, settings: SettingsStore): ViewModelProvider.Factory =
            viewModelFactory { initializer { LiveViewModel(repo, settings) } }
    }
}
