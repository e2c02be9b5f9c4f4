package app.evravik.ui.gift

import app.evravik.data.remote.Api

/** How the first-gift screen was opened. */
data class GiftFlowStart(
    /** Gift code, or null when there is none. */
    val code: String?,
    /** Preview of the gift, if already known. */
    val preview: Api.GiftPreview? = null,
    /** The code came off the clipboard. */
    val fromClipboard: Boolean = false,
)
