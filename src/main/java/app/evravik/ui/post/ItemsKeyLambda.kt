/*
 * Adapts a per-kind key function to index form by looking up items[index] first.
 */
package app.evravik.ui.post

import app.evravik.domain.stone.StoneKind

private class ItemsKeyLambda(
    private val key: (StoneKind) -> Any,
    private val items: List<StoneKind>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
