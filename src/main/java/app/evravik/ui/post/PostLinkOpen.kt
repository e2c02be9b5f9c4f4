/*
 * Holds one shared, observable post code, null until a link sets it.
 */
package app.evravik.ui.post

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Code of an opened post link, handed over as the start target of the Steinpost tab.
 */
object PostLinkOpen {
    val code = MutableStateFlow<String?>(null)
}
