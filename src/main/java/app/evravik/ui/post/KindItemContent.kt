/*
 * Composes the grid cell for the stone kind at an index, passing its name, note and a remembered
 * click action to KindCell.
 */
package app.evravik.ui.post

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.evravik.domain.stone.StoneKind

private class KindItemContent(
    private val items: List<StoneKind>,
    private val names: Array<String>,
    private val eye: String,
    private val onPick: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val kind = items[index]
        // names is read by the kind's ordinal, not the grid index, so it needs an entry for every
        // StoneKind.
        val name = names[kind.ordinal]
        val note = limitedNote(kind.id)
        // Remembering by onPick and kind keeps one click action across recompositions.
        val onClick = remember(onPick, kind) {
            KindPickAction(onPick, kind)
        }
        KindCell(
            kind,
            name,
            eye,
            null,
            note,
            onClick,
        )
    }
}
