/*
 * State of the live channel list: channels, total count, page, categories and search filters, plus
 * syncing, error and first-load flags.
 */
package de.evdavio.phone.ui.live

import de.evdavio.phone.data.model.Channel

data class LiveUiState(
    val items: List<Channel> = emptyList(),
    val total: Int = 0,
    val categories: List<String> = emptyList(),
    val category: String? = null,
    val query: String = "",
    val page: Int = 0,
    val syncing: Boolean = false,
    val error: String? = null,
    val initialLoaded: Boolean = false,
)
