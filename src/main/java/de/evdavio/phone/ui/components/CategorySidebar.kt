/*
 * Renders a fixed-width side panel with a search field above a lazily built list of selectable
 * entries, and SidebarItem draws one highlighted, focusable row of such a list. CategorySidebar
 * holds no state of its own apart from one focus requester. The query and the active category come
 * from the caller, and every edit or selection goes back out through onQueryChange and
 * onCategorySelect, so the caller must pass the new values back in before anything on screen
 * changes.
 */
package de.evdavio.phone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.accentGradientEnd
import de.evdavio.phone.ui.theme.accentGradientStart
import de.evdavio.phone.ui.theme.accentSoft
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.borderSubtle
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary

/**
 * Linke Side-Nav: Suchfeld + virtuelle Filter (Zuletzt/Favoriten/Neu) +
 * Kategorie-Liste.
 */
@Composable
fun CategorySidebar(
    query: String,
    onQueryChange: (String) -> Unit,
    categories: List<String>,
    activeCategory: String,
    onCategorySelect: (String) -> Unit,
    totalCount: Int,
    favoritesCount: Int? = null,
    recentCount: Int? = null,
    newCount: Int? = null,
    showVirtualFilters: Boolean = true,
    modifier: Modifier = Modifier,
    showNew: Boolean = newCount != null,
) {
    // remember keeps the same FocusRequester across recompositions, so the requester handed to the
    // All entry is the one the effect below targets.
    val alleFocus = remember { FocusRequester() }
    // Beim ersten Anzeigen den "Alle"-Eintrag fokussieren; Fehler werden ignoriert.
    LaunchedEffect(Unit) {
        runCatching { alleFocus.requestFocus() }
    }
    // Modifier order matters here: clip comes before background so the translucent fill keeps the
    // 12 dp corners, and padding comes last so the inset sits inside the border.
    Column(
        modifier = modifier
            .width(280.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(12.dp))
            .background(bgSurface.copy(alpha = 0.55f))
            .border(1.dp, borderSubtle, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SearchRow(query, onQueryChange)
        Spacer(Modifier.height(4.dp))
        // Entries are composed only as they scroll into view, so a long category list costs little
        // until it is scrolled.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item {
                // The All entry reports an empty string as its selection and carries alleFocus,
                // which makes it the target of the initial focus request.
                CategorySidebarAllItem(
                    activeCategory = activeCategory,
                    totalCount = totalCount,
                    onClick = { onCategorySelect("") },
                    focusRequester = alleFocus,
                )
            }
            // One flag hides Recent, Favorites and New together; the All entry and the real
            // categories are unaffected.
            if (showVirtualFilters) {
                item {
                    CategorySidebarRecentItem(
                        recentCount = recentCount,
                        activeCategory = activeCategory,
                        onSelect = onCategorySelect,
                    )
                }
                item {
                    CategorySidebarFavoritesItem(
                        favoritesCount = favoritesCount,
                        activeCategory = activeCategory,
                        onSelect = onCategorySelect,
                    )
                }
                // Unlike Recent and Favorites, which always show, the New entry shows only where
                // showNew is set (by default when newCount is given); a null count drops its badge.
                if (showNew) {
                    item {
                        CategorySidebarNewItem(
                            newCount = newCount,
                            activeCategory = activeCategory,
                            onSelect = onCategorySelect,
                        )
                    }
                }
            }
            // This spacer separates the fixed entries above from the category names below.
            item {
                Spacer(Modifier.height(4.dp))
            }
            // Without a key, rows are tracked by position, so duplicate names render as separate
            // rows and each one forwards the same name.
            items(categories) { cat ->
                CategorySidebarCategoryItem(
                    cat = cat,
                    activeCategory = activeCategory,
                    onSelect = onCategorySelect,
                )
            }
            // The trailing 64 dp lets the last category scroll clear of the panel's bottom edge.
            item { Spacer(Modifier.height(64.dp)) }
        }
    }
}

@Composable
private fun SearchRow(query: String, onChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bgElevated)
            .border(1.dp, borderSubtle, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = textTertiary,
        )
        // BasicTextField draws no placeholder of its own, so the hint is supplied through
        // decorationBox.
        BasicTextField(
            value = query,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = androidx.compose.ui.text.TextStyle(
                color = textPrimary,
                fontSize = 13.sp,
            ),
            singleLine = true,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(accent),
            decorationBox = { inner ->
                if (query.isEmpty()) {
                    // The hint shows only while query is empty; it is drawn before inner() so the
                    // editable field sits on top of it.
                    Text("Suche…", color = textTertiary, fontSize = 13.sp)
                }
                inner()
            },
        )
    }
}

@Composable
internal fun SidebarItem(
    label: String,
    count: Int?,
    selected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
) {
    // One interaction source is shared by focusable and clickable, so the focus state collected
    // here follows focus on the row itself.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()

    // In all three when-blocks, selected is checked before focused, so a selected row that also
    // has focus keeps its gradient, white text and accentSoft border; only unselected rows show
    // the 18% accent focus tint.
    val bgBrush = when {
        selected -> Brush.horizontalGradient(listOf(accentGradientStart, accentGradientEnd))
        focused -> androidx.compose.ui.graphics.SolidColor(accent.copy(alpha = 0.18f))
        else -> androidx.compose.ui.graphics.SolidColor(Color.Transparent)
    }
    val textColor = when {
        selected -> Color.White
        focused -> textPrimary
        else -> textSecondary
    }
    val borderColor = when {
        selected -> accentSoft
        focused -> accent
        else -> Color.Transparent
    }

    // The border is always 2 dp wide and is only painted transparent when inactive, so rows do not
    // shift size when focus or selection moves.
    val baseModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(bgBrush)
        .border(2.dp, borderColor, RoundedCornerShape(8.dp))
        .let {
            // The requester is attached only when one is given, and it is placed before focusable
            // so that it binds to this row's focus target.
            if (focusRequester != null) it.focusRequester(focusRequester) else it
        }
        .focusable(interactionSource = interactionSource)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )

    Row(
        modifier = baseModifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the label all remaining width and pushes the count to the right edge;
        // maxLines = 1 keeps every row one line tall.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textColor,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
        // A null count omits the badge entirely, while zero still shows "0"; on unselected rows
        // the badge uses the row text colour at 75% alpha, on the selected row at full opacity.
        if (count != null) {
            Text(
                text = count.toString(),
                color = textColor.copy(alpha = if (selected) 1f else 0.75f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
