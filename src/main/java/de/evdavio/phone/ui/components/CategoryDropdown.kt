/*
 * Renders a tappable field showing the current category filter, which opens a menu of fixed filter
 * entries followed by the caller's category names. The selection is not stored here: each item
 * reports its value through onSelect and closes the menu, and the caller must pass the new value
 * back as active for the field and highlight to change. A null value stands for "Alle", and the
 * special entries pass CategoryFilter constants. Only the open/closed flag is local state.
 */
package de.evdavio.phone.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.borderSubtle
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.util.CategoryFilter

/**
 * Kategorie-Picker als Dropdown. Neben den uebergebenen Kategorien bietet
 * das Menue [CategoryFilter.FAVORITES] / [CategoryFilter.RECENT] / [CategoryFilter.NEW] an.
 */
@Composable
fun CategoryDropdown(
    categories: List<String>,
    active: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    /** Zeigt den Eintrag "Zuletzt geschaut" im Menue. */
    includeRecent: Boolean = true,
    /** Zeigt den Eintrag "Neu hinzugefuegt" im Menue. */
    includeNew: Boolean = true,
) {
    // Held across recompositions and starts closed. Tapping the Surface is the only way to open
    // the menu, while every item click and a dismiss request close it again.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth().clickable { expanded = true },
            shape = RoundedCornerShape(12.dp),
            color = bgSurface,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The field text comes from CategoryFilter.label, so null and the special
                // constants get whatever wording that helper returns. With no filter (null) the
                // text stays secondary and normal weight; any other value is drawn in accent and
                // semibold.
                Text(
                    CategoryFilter.label(active),
                    modifier = Modifier.weight(1f),
                    color = if (active == null) textSecondary else accent,
                    fontSize = 14.sp,
                    fontWeight = if (active == null) FontWeight.Normal else FontWeight.SemiBold,
                )
                Icon(
                    Icons.Filled.ArrowDropDown,
                    contentDescription = "Auswaehlen",
                    tint = textSecondary,
                )
            }
        }
        // Capped at 480 dp tall, so a long category list does not stretch the menu beyond that
        // height.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(bgBase).heightIn(max = 480.dp),
        ) {
            // Each item reports its value first and closes the menu afterwards, in the same click.
            DropdownItem("Alle", active == null) { onSelect(null); expanded = false }
            DropdownItem("Favoriten", active == CategoryFilter.FAVORITES) {
                onSelect(CategoryFilter.FAVORITES); expanded = false
            }
            // The optional entries are left out entirely when their flags are false, so they
            // cannot be selected from this menu at all.
            if (includeRecent) {
                DropdownItem("Zuletzt geschaut", active == CategoryFilter.RECENT) {
                    onSelect(CategoryFilter.RECENT); expanded = false
                }
            }
            if (includeNew) {
                DropdownItem("Neu hinzugefuegt", active == CategoryFilter.NEW) {
                    onSelect(CategoryFilter.NEW); expanded = false
                }
            }
            HorizontalDivider(color = borderSubtle)
            // Rows are matched to active by plain string equality. Duplicate names in categories,
            // or a name equal to one of the CategoryFilter constants, therefore make several rows
            // appear highlighted at once.
            categories.forEach { cat ->
                DropdownItem(cat, active == cat) { onSelect(cat); expanded = false }
            }
            // Abstand unter dem letzten Eintrag
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * One menu row; the active row is drawn in accent and semibold.
 */
@Composable
private fun DropdownItem(label: String, isActive: Boolean, onClick: () -> Unit) {
    // The label colour and weight follow isActive only. The click handler is passed straight
    // through to the menu item, with no behaviour of its own.
    DropdownMenuItem(
        text = {
            Text(
                label,
                color = if (isActive) accent else textPrimary,
                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
            )
        },
        onClick = onClick,
    )
}
