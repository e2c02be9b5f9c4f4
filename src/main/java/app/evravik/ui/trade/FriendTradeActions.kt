/*
 * What the friend-trade cards do: run an action with the shared busy, message and reload state,
 * accept an offer (sending back what we release, opening what came with it), and ask the sender
 * to keep an offer open.
 */
package app.evravik.ui.trade

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.evravik.R
import app.evravik.data.nearby.ParcelIo
import app.evravik.data.remote.Api
import app.evravik.data.remote.Parcels
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.Release
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs [block] while [busy] is set; a server error becomes the message, and the lists reload. */
internal fun friendTradeAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<Int?>,
    reload: MutableIntState,
    block: suspend () -> Unit,
) {
    busy.value = true; message.value = null
    scope.launch {
        try { block() } catch (e: Api.ApiException) { message.value = errorText(e.error) }
        busy.value = false; reload.intValue++
    }
}

/** The stone as the offer describes it to the friend. */
internal fun buildEnvelope(stone: Stone): String = Api.json.encodeToString(
    Api.StoneDto.serializer(),
    Api.StoneDto(stone.id, stone.seed, stone.serial, stone.name, stone.adoptedAt, stone.eyes, stone.wornEye, stone.chain, stone.founder, stone.kind),
)

@Composable
internal fun stoneChipLabel(stone: Stone) {
    Text(stone.name)
}

/**
 * Gives [stoneId] for the offer. What we release of [mine] goes back sealed for the sender; the
 * offer's own parcel is opened and handed to [onContent] under the received stone's id.
 */
internal suspend fun acceptTrade(
    mine: Stone?,
    context: Context,
    offer: Api.RemoteOffer,
    parcels: ParcelIo?,
    stoneId: String,
    token: String,
    onTraded: (String, Stone) -> Unit,
    friends: MutableState<Api.Friends?>,
    release: Release,
    onContent: (String, Parcels.Content, String) -> Unit,
    accepting: MutableState<Api.RemoteOffer?>,
    message: MutableState<Int?>,
) {
    val sender = friends.value?.friends?.find { it.id == offer.fromId }
    val released = mine?.let { releasedContent(context, it, release) }
    val (parcelId, keyBox) = packForFriend(context, released, offer.fromId, sender?.pubkey, parcels, null)
    val received = Api.acceptRemoteOffer(token, offer.id, stoneId, parcelId, keyBox).toStone()
    onTraded(stoneId, received)
    if (offer.parcelId != null && offer.keyBox != null && parcels != null) {
        unpackFromFriend(context, offer.parcelId, offer.keyBox, parcels, offer.fromId, sender?.pubkey, null)
            ?.let { onContent(received.id, it, offer.parcelId) }
    }
    accepting.value = null
    message.value = R.string.trade_done
}

internal suspend fun requestTrade(token: String, offer: Api.RemoteOffer) {
    Api.requestRemoteOffer(token, offer.id)
}
