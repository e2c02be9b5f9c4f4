/*
 * Click callback that reports a chosen stone kind to onPick by its id.
 */
package app.evravik.ui.post

import app.evravik.domain.stone.StoneKind

internal class KindPickAction(
    private val onPick: (String) -> Unit,
    private val kind: StoneKind,
) : () -> Unit {
    override fun invoke() = onPick(kind.id)
}
