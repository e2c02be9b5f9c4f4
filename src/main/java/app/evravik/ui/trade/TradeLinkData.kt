/*
 * Holds a parsed trade link's code, optional key and kinds.
 */
package app.evravik.ui.trade

data class TradeLinkData(
    val code: String,
    val key: String? = null,
    val kinds: List<String> = emptyList(),
)
