/*
 * Lists the states of a trade-by-code flow as one sealed set, so a when over CodeState must cover
 * every case.
 */
package app.evravik.ui.trade

import androidx.annotation.StringRes
import app.evravik.data.remote.Api
import app.evravik.domain.model.Stone

/**
 * Estados do fluxo de troca por código.
 */
sealed interface CodeState {
    data object Choose : CodeState
    data object Busy : CodeState
    data class Showing(
        val token: String,
        val code: String,
        val expiresAt: Long,
        val key: String? = null,
        val kinds: List<String> = emptyList(),
    ) : CodeState
    data object Entering : CodeState
    data class Preview(val code: String, val preview: Api.TradePreview) : CodeState
    data class Done(val received: Stone, val note: Int? = null) : CodeState
    /**
     * text is a string resource id, so it must be resolved through resources before it is shown.
     */
    data class Error(@param:StringRes val text: Int) : CodeState
}
