package de.evdavio.phone.data.repository

/**
 * Lightweight result of a paged query: the [items] of one page and the [total] count.
 */
data class PagedResult<T>(val items: List<T>, val total: Int)
