/*
 * Adapts a per-kind span function to the grid's index-based span callback. It looks up the kind at
 * the given index and passes the span scope through unchanged.
 */
package app.evravik.ui.post

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.evravik.domain.stone.StoneKind

private class ItemsSpanLambda(
    private val span: (LazyGridItemSpanScope, StoneKind) -> GridItemSpan,
    private val items: List<StoneKind>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
