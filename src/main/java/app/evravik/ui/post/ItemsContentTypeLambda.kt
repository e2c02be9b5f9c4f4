/*
 * Maps a grid index to a content type by applying contentType to items[index].
 */
package app.evravik.ui.post

import app.evravik.domain.stone.StoneKind

private class ItemsContentTypeLambda(
    private val contentType: (StoneKind) -> Any?,
    private val items: List<StoneKind>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
