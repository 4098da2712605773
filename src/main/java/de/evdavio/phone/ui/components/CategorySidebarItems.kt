/*
 * Renders the sidebar's fixed rows and one row per category through SidebarItem, with labels from
 * CategoryFilter. The special rows report their CategoryFilter key through onSelect. The all row
 * uses its own onClick and is the only one that takes a focus requester.
 */
package de.evdavio.phone.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

import de.evdavio.phone.util.CategoryFilter

// The rows of CategorySidebar. Each entry is selected when activeCategory equals its value, where
// "" stands for "Alle".

@Composable
internal fun CategorySidebarAllItem(
    activeCategory: String,
    totalCount: Int,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
) {
    // Only this row takes a focus requester, so callers can move focus to it.
    SidebarItem(
        label = CategoryFilter.label(null),
        count = totalCount,
        selected = activeCategory == "",
        onClick = onClick,
        focusRequester = focusRequester,
    )
}

@Composable
internal fun CategorySidebarRecentItem(
    recentCount: Int?,
    activeCategory: String,
    onSelect: (String) -> Unit,
) {
    // Counts are nullable and passed to SidebarItem unchanged.
    SidebarItem(
        label = CategoryFilter.label(CategoryFilter.RECENT),
        count = recentCount,
        selected = activeCategory == CategoryFilter.RECENT,
        onClick = { onSelect(CategoryFilter.RECENT) },
    )
}

@Composable
internal fun CategorySidebarFavoritesItem(
    favoritesCount: Int?,
    activeCategory: String,
    onSelect: (String) -> Unit,
) {
    SidebarItem(
        label = CategoryFilter.label(CategoryFilter.FAVORITES),
        count = favoritesCount,
        selected = activeCategory == CategoryFilter.FAVORITES,
        onClick = { onSelect(CategoryFilter.FAVORITES) },
    )
}

@Composable
internal fun CategorySidebarNewItem(
    newCount: Int?,
    activeCategory: String,
    onSelect: (String) -> Unit,
) {
    SidebarItem(
        label = CategoryFilter.label(CategoryFilter.NEW),
        count = newCount,
        selected = activeCategory == CategoryFilter.NEW,
        onClick = { onSelect(CategoryFilter.NEW) },
    )
}

@Composable
internal fun CategorySidebarCategoryItem(
    cat: String,
    activeCategory: String,
    onSelect: (String) -> Unit,
) {
    // Plain categories show no count; the category name is both the label key and the value passed
    // to onSelect.
    SidebarItem(
        label = CategoryFilter.label(cat),
        count = null,
        selected = activeCategory == cat,
        onClick = { onSelect(cat) },
    )
}
