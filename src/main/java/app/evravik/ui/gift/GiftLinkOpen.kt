/*
 * Holds a gift code that came from a link in a shared StateFlow that observers can collect.
 */
package app.evravik.ui.gift

import kotlinx.coroutines.flow.MutableStateFlow

/** A gift code handed to the app by a link rather than a paste. */
object GiftLinkOpen {
    /** Cleaned gift code; null until one arrives. */
    val code = MutableStateFlow<String?>(null)

    /** Upper-cases [raw] and keeps only letters and digits; null unless exactly 12 remain. */
    fun clean(raw: String?): String? {
        // For example, "abcd-efgh-ijkl" becomes "ABCDEFGHIJKL".
        val c = raw?.uppercase()?.filter { it.isLetterOrDigit() } ?: return null
        // Anything but exactly 12 characters, including an empty result, gives null.
        return c.takeIf { it.length == 12 }
    }
}
