/*
 * Holds sixteen values fixed at construction and, when invoked with a Composer and an Int, passes
 * them to LiveStone followed by those two arguments.
 */
package app.evravik.ui.stone

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

private class LiveStoneLambda2(
    private val time: Long,
    private val name: String,
    private val modifier: Modifier,
    private val isActive: Boolean,
    private val isSelected: Boolean,
    private val onClick: () -> Unit,
    private val label: String,
    private val count: Int,
    private val limit: Int,
    private val enabled: Boolean,
    private val textSize: Int,
    private val padding: Int,
    private val visible: Boolean,
    private val level: Int,
    private val tint: Int,
    private val depth: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Every call forwards the same stored values; only the composer and the Int change between
     * calls.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Arguments go by position and several share Int or Boolean types, so reordering them
        // would still compile but pass wrong values.
        LiveStone(
            time,
            name,
            modifier,
            isActive,
            isSelected,
            onClick,
            label,
            count,
            limit,
            enabled,
            textSize,
            padding,
            visible,
            level,
            tint,
            depth,
            p1,
            p2,
        )
    }
}
