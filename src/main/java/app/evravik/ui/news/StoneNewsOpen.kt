/*
 * Holds two app-wide state flows: a boolean request flag, and the id of the last read item, which
 * is null when there is none.
 */
package app.evravik.ui.news

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared signal for opening News from another screen.
 */
object StoneNewsOpen {
    val request: MutableStateFlow<Boolean> = MutableStateFlow(false)
    // Id of the item that was read, or null.
    val read: MutableStateFlow<String?> = MutableStateFlow(null)
}
