/*
 * Turns an item-based span function into the index-based form a lazy grid asks for, passing
 * items[index] along with the unchanged span scope.
 */
package de.evdavio.phone.ui.series

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SeriesGridItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        return span(scope, items[index])
    }
}
