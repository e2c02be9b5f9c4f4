/*
 * Renders one card for a trade offer from a friend and drives the accept flow through state that
 * the caller owns and shares across cards. The header always shows the offered stone, the sender,
 * what is wanted in return, whether a parcel rides along, and the expiry. The shared accepting
 * state holds at most one offer, so only the card whose id matches shows the accept controls.
 * Accepting needs a stone id, taken from the offer or from the user's chip choice, and
 * friendTradeAct wraps both the accept and request actions with the shared busy, message and
 * reload state.
 */
package app.evravik.ui.trade

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.evravik.R
import app.evravik.data.nearby.ParcelIo
import app.evravik.data.remote.Api
import app.evravik.data.remote.FriendKeyBook
import app.evravik.data.remote.FriendKeys
import app.evravik.data.remote.Parcels
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.Release
import app.evravik.ui.friends.KeyChangedNote
import app.evravik.ui.stone.StoneView

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.FriendTradeCardContent(
    offer: Api.RemoteOffer,
    data: AppData,
    scope: CoroutineScope,
    context: Context,
    release: Release,
    parcels: ParcelIo?,
    token: String,
    onTraded: (String, Stone) -> Unit,
    onContent: (String, Parcels.Content, String) -> Unit,
    fmt: DateFormat,
    accepting: MutableState<Api.RemoteOffer?>,
    giveId: MutableState<String?>,
    busy: MutableState<Boolean>,
    friends: MutableState<Api.Friends?>,
    message: MutableState<Int?>,
    reload: MutableIntState,
    safetyFor: MutableState<Api.Friend?>,
) {
    Column(Modifier.padding(12.dp)) {
        val stone = offer.stone.toStone()
        Row(verticalAlignment = Alignment.CenterVertically) {
            StoneView(stone, Modifier.size(72.dp, 54.dp), false)
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(
                    stringResource(R.string.remote_offer_from, offer.fromName, offer.stone.name),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A wanted id that matches none of the local stones also falls back to the
                // any-stone text.
                Text(
                    offer.wantedStoneId
                        ?.let { want ->
                            data.stones.find { it.id == want }?.name
                                ?.let { stringResource(R.string.remote_offer_for, it) }
                        } ?: stringResource(R.string.remote_offer_any),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (offer.parcel) {
                    Text(
                        carriesText(emptyList()),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    stringResource(R.string.remote_until, fmt.format(Date(offer.expiresAt))),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Opening another card replaces the shared offer, which collapses this one.
        if (accepting.value?.id == offer.id) {
            // Only an open offer lets the user pick what to give; an offer that names a stone
            // skips the picker.
            if (offer.wantedStoneId == null) {
                Text(stringResource(R.string.remote_choose_mine), style = MaterialTheme.typography.labelMedium)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Only stones marked onServer are offered as chips, and each chip's selection
                    // reads the shared giveId.
                    for (m in data.stones.filter { it.onServer }) FilterChip(
                        giveId.value == m.id,
                        { giveId.value = m.id },
                        { stoneChipLabel(m) },
                    )
                }
            }
            // The named stone wins over any chip choice. For an open offer, give stays null until
            // a chip is tapped, which keeps the button disabled.
            val give = offer.wantedStoneId ?: giveId.value
            Button(
                { give?.let { id -> friendTradeAct(scope, busy, message, reload) { acceptTrade(data.stones.find { it.id == id }, context, offer, parcels, id, token, onTraded, friends, release, onContent, accepting, message) } } },
                Modifier.fillMaxWidth(),
                enabled = give != null && !busy.value,
            ) { Text(stringResource(R.string.remote_accept)) }
        } else {
            // The card finds the sender among the loaded friends; while that list is null or lacks
            // the sender, no key check runs.
            val friend = friends.value?.friends?.find { it.id == offer.fromId }
            // The key state is cached per friend id and pubkey, and a change to the reload counter
            // forces FriendKeys.observe to run again. keyChanged is true only for the CHANGED state.
            val keyChanged = friend != null && remember(friend.id, friend.pubkey, reload.intValue) { FriendKeys.observe(context, friend.id, friend.pubkey) } == FriendKeyBook.State.CHANGED
            // A parcel from a friend whose key changed can't be accepted until the key is checked.
            if (keyChanged && offer.parcel) {
                KeyChangedNote(offer.fromName)
                // The button writes the sender into safetyFor so the caller can show the key
                // check.
                TextButton({ friend?.let { safetyFor.value = it } }) { Text(stringResource(R.string.fp_action)) }
            }
            Row(verticalAlignment = Alignment.Top) {
                TextButton({ friendTradeAct(scope, busy, message, reload) { requestTrade(token, offer) } }) {
                    Text(stringResource(R.string.remote_request))
                }
                // giveId is cleared here so a chip chosen on another card is not carried into this
                // offer. Accept stays disabled only when the sender's key changed and a parcel is
                // attached; a changed key alone still allows the trade.
                TextButton({ accepting.value = offer; giveId.value = null }, enabled = !keyChanged || !offer.parcel) { Text(stringResource(R.string.remote_accept)) }
            }
        }
    }
}
