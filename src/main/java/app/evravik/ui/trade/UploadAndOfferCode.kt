/*
 * Publishes a code offer to a Compose state: released content, if any, is encrypted with a fresh
 * key, uploaded and attached to the server offer, while API failures become an Error state.
 */
package app.evravik.ui.trade

import androidx.compose.runtime.MutableState

import app.evravik.data.nearby.ParcelIo
import app.evravik.data.nearby.TradeServer
import app.evravik.data.remote.Api
import app.evravik.data.remote.Parcels
import app.evravik.domain.model.Stone

/**
 * Upload the released content encrypted, if there is any, and place the
 * code offer; the key itself is kept out of the offer.
 */
internal suspend fun uploadAndOfferCode(
    released: () -> Parcels.Content?,
    parcels: ParcelIo?,
    server: TradeServer,
    myStone: Stone,
    state: MutableState<CodeState>,
) {
    state.value = try {
        val content = released()
        // A key is created only when there is content, so an empty release yields no key.
        val key = content?.let { Parcels.newKey() }
        val sealed = if (content != null && key != null && parcels != null)
            parcels.upload(Parcels.encrypt(content, key)) else null
        val (token, code, expiresAt) = server.offerWithCode(myStone.id, sealed)
        // The key and content kinds are reported only when an upload happened, so without a
        // ParcelIo neither is shown.
        CodeState.Showing(token, code, expiresAt,
            key.takeIf { sealed != null },
            content?.kinds().takeIf { sealed != null } ?: emptyList())
    } catch (e: Api.ApiException) {
        CodeState.Error(errorOf(e))
    }
}
