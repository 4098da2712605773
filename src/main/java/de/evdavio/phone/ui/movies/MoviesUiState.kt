/*
 * Holds the movies screen state: a page of items with a total, category and search filters, and
 * sync, error and first-load flags.
 */
package de.evdavio.phone.ui.movies

import de.evdavio.phone.data.model.VodItem

data class MoviesUiState(
    val items: List<VodItem> = emptyList(),
    val total: Int = 0,
    val categories: List<String> = emptyList(),
    val category: String? = null,
    val query: String = "",
    val page: Int = 0,
    val syncing: Boolean = false,
    val error: String? = null,
    val initialLoaded: Boolean = false,
)
