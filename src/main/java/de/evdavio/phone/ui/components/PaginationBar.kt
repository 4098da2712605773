/*
 * Draws previous and next buttons around a page label. It only reports clicks: the caller owns
 * page and applies onPrev and onNext.
 */
package de.evdavio.phone.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.evdavio.phone.ui.theme.textSecondary

/**
 * Pager "← Zurück · Seite N / M · →". Draws nothing when there is only one page.
 */
@Composable
fun PaginationBar(
    page: Int,
    totalPages: Int,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    // Zero or one page hides the bar entirely, so callers need no check of their own.
    if (totalPages <= 1) return
    // The buttons and the label share one row with 8 dp gaps, under 8 dp of top padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The page index is 0-based, so "back" is disabled on the first page and the label adds 1.
        OutlinedButton(
            onClick = onPrev,
            enabled = page > 0,
            shape = RoundedCornerShape(8.dp),
        ) { Text("← Zurück") }
        // Example: page 2 with totalPages 5 shows Seite 3 / 5, and next stays enabled since 3 < 5.
        Text(
            text = "Seite ${page + 1} / $totalPages",
            color = textSecondary,
        )
        // Next is disabled on the last index, totalPages - 1.
        OutlinedButton(
            onClick = onNext,
            enabled = (page + 1) < totalPages,
            shape = RoundedCornerShape(8.dp),
        ) { Text("→") }
    }
}
