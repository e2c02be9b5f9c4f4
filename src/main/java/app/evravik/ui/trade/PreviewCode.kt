/*
 * Queries the server for what a code offers and sets the state to Preview with the result, or to
 * Error if the API call fails.
 */
package app.evravik.ui.trade

import androidx.compose.runtime.MutableState

import app.evravik.data.nearby.TradeServer
import app.evravik.data.remote.Api

/**
 * Look up a code to preview the other side.
 */
internal suspend fun previewCode(
    code: String,
    server: TradeServer,
    state: MutableState<CodeState>,
) {
    state.value = try {
        CodeState.Preview(code, server.preview(code))
    } catch (e: Api.ApiException) {
        CodeState.Error(errorOf(e))
    }
}
