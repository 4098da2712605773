/*
 * Immutable series-screen state holding listed items with a total count, categories and the
 * selected one, the search query, the page index, and sync, error and initial-load flags.
 */
package de.evdavio.phone.ui.series

import de.evdavio.phone.data.model.SeriesItem

data class SeriesUiState(
    val items: List<SeriesItem> = emptyList(),
    val total: Int = 0,
    val categories: List<String> = emptyList(),
    val category: String? = null,
    val query: String = "",
    val page: Int = 0,
    val syncing: Boolean = false,
    val error: String? = null,
    val initialLoaded: Boolean = false,
)
