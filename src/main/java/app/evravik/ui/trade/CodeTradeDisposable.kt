/*
 * Cleans up the server-side trade for a shown code when its composition effect is disposed.
 */
package app.evravik.ui.trade

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import app.evravik.data.nearby.TradeServer

import kotlinx.coroutines.launch

class CodeTradeDisposable(
    private val showing: CodeState.Showing?,
    private val state: MutableState<CodeState>,
    private val server: TradeServer,
) : DisposableEffectResult {
    override fun dispose() {
        showing?.token?.let {
            // Cleanup starts only while the state is still Showing; once the state has moved on,
            // the token is left alone.
            if (state.value is CodeState.Showing) {
                cleanup.launch { cancelTrade(server, it) }
            }
        }
    }
}
