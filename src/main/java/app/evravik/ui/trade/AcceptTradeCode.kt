/*
 * Redeems a previewed trade code with the server and reports the received stone. When a parcel
 * token and parcel storage are both present, it then tries to fetch and decrypt the parcel with
 * the entered key. The outcome becomes the new code state.
 */
package app.evravik.ui.trade

import androidx.compose.runtime.MutableState

import app.evravik.R
import app.evravik.data.nearby.ParcelIo
import app.evravik.data.nearby.TradeServer
import app.evravik.data.remote.Api
import app.evravik.data.remote.Parcels
import app.evravik.domain.model.Stone

suspend fun acceptTradeCode(
    server: TradeServer,
    s: CodeState,
    myStone: Stone,
    onTraded: (Stone) -> Unit,
    parcels: ParcelIo?,
    onContent: (tradeId: String, content: Parcels.Content, token: String) -> Unit,
    onParcelPending: (tradeId: String, token: String) -> Unit,
    keyInput: MutableState<String>,
    state: MutableState<CodeState>,
) {
    state.value =
        try {
            val code = (s as CodeState.Preview).code
            // The server returns the other party's stone and an optional parcel token for this
            // code.
            val (theirStone, token) = server.acceptCode(code, myStone.id)
            // Without a parcel token or parcel storage the trade ends here.
            onTraded(theirStone)
            if (token == null || parcels == null) CodeState.Done(theirStone)
            else {
                val userKey = keyInput.value.takeIf(Parcels::validKey)
                // An invalid key skips the fetch entirely, and a failed fetch yields null instead
                // of throwing.
                val bytes = userKey?.let { runCatching { parcels.fetch(token) }.getOrNull() }
                val content = if (userKey != null && bytes != null) Parcels.decrypt(bytes, userKey) else null
                if (content != null) {
                    onContent(theirStone.id, content, token)
                    // Deletion runs only after the content has been handed on, and a failed delete
                    // is ignored, so the trade still ends Done.
                    runCatching { parcels.delete(token) }
                    CodeState.Done(theirStone)
                } else {
                    // The parcel could not be opened, so it is kept as pending.
                    onParcelPending(theirStone.id, token)
                    // This branch is reached on an invalid key, a failed fetch or a failed
                    // decrypt.
                    CodeState.Done(theirStone, note = R.string.trade_code_key_missing)
                }
            }
        } catch (e: Api.ApiException) {
            // Only API errors become an Error state, and if acceptCode throws, onTraded is never
            // called.
            CodeState.Error(errorOf(e))
        }
}
