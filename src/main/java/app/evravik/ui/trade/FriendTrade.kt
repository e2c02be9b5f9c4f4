/*
 * Builds the screen for trading stones with friends, plus two helpers that move content through an
 * encrypted parcel store. packForFriend encrypts content under a fresh key, uploads it and seals
 * that key for the friend. unpackFromFriend reverses this: it opens the key box, fetches and
 * decrypts the parcel, then deletes it. FriendTrade holds its lists in Compose state and reloads
 * them from Api whenever the reload counter changes. Every user action runs through act, which
 * sets busy, shows any ApiException as a message and then bumps reload so all lists refresh.
 */
package app.evravik.ui.trade

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.nearby.ParcelIo
import app.evravik.data.remote.Api
import app.evravik.data.remote.DeviceKeys
import app.evravik.data.remote.FriendKeyBook
import app.evravik.data.remote.FriendKeys
import app.evravik.data.remote.KeyBox
import app.evravik.data.remote.Parcels
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.Release
import app.evravik.ui.friends.KeyChangedNote
import app.evravik.ui.friends.SafetyDialog
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Base64
import java.util.Date

/**
 * Encrypts content into an uploaded parcel and seals its key for a friend.
 * Returns the parcel id and the sealed key, or nulls when that is not possible.
 */
internal suspend fun packForFriend(
    context: Context,
    content: Parcels.Content?,
    friendId: String,
    friendPub: String?,
    parcels: ParcelIo?,
    boxContext: String?,
): Pair<String?, String?> {
    // All three inputs are needed, so if any is null the function returns before generating a key
    // or uploading anything.
    if (content == null || friendPub == null || parcels == null) return null to null
    // Never seal anything for a key we have flagged as changed.
    if (FriendKeys.observe(context, friendId, friendPub) == FriendKeyBook.State.CHANGED) return null to null
    // A malformed Base64 string makes the decoder throw, and runCatching turns that into null. A
    // result of any length but 32 bytes is also rejected; for example, a 44-character string with
    // one padding sign decodes to exactly 32 bytes and passes.
    val friendKey = runCatching { Base64.getDecoder().decode(friendPub) }
        .getOrNull()?.takeIf { it.size == 32 } ?: return null to null
    // The new key is a String. It is sealed as UTF-8 bytes, which unpackFromFriend turns back into
    // a String with decodeToString.
    val key = Parcels.newKey()
    // The parcel server only ever receives the encrypted form of the content.
    val parcelId = parcels.upload(Parcels.encrypt(content, key))
    // The box is sealed with our device private key and the friend's public key. unpackFromFriend
    // passes its own boxContext to KeyBox.open in the same position.
    val box = KeyBox.seal(
        key.toByteArray(Charsets.UTF_8), friendKey, DeviceKeys.privateKey(context), boxContext
    )
    return parcelId to box
}

/**
 * Open and redeem an envelope from a friend. Null if the sender's key has
 * changed, the key box does not open, or the parcel is gone or unreadable.
 */
internal suspend fun unpackFromFriend(
    context: Context,
    parcelId: String,
    keyBox: String,
    parcels: ParcelIo,
    friendId: String,
    senderPub: String?,
    boxContext: String?,
): Parcels.Content? {
    // This check comes first, so nothing is fetched or deleted for a sender whose key is flagged
    // as changed.
    if (FriendKeys.observe(context, friendId, senderPub) == FriendKeyBook.State.CHANGED) return null
    // If senderPub is null, is not valid Base64, or is not 32 bytes long, friendKey becomes null
    // and is still passed on to KeyBox.open.
    val friendKey = senderPub?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        ?.takeIf { it.size == 32 }
    val keyBytes = KeyBox.open(keyBox, DeviceKeys.privateKey(context), friendKey, boxContext)
        ?: return null
    val key = keyBytes.decodeToString()
    // Any failure while fetching, such as a network error or a missing parcel, gives null instead
    // of throwing.
    val encrypted = runCatching { parcels.fetch(parcelId) }.getOrNull() ?: return null
    val content = Parcels.decrypt(encrypted, key) ?: return null
    // The parcel is deleted only after it decrypts, so a failed fetch or decrypt leaves it in
    // place. A failed delete is ignored, and the content is still returned.
    runCatching { parcels.delete(parcelId) }
    return content
}

/**
 * Trades with a friend: offers waiting for us, a form to make a new one,
 * and our own offers that are still open.
 */
@Composable
fun FriendTrade(
    data: AppData,
    myStone: Stone,
    token: String,
    io: ParcelIo?,
    release: Release,
    onTraded: (String, Stone) -> Unit,
    onContent: (String, Parcels.Content, String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the friend list has not loaded yet; the new-offer section shows a spinner until
    // it has.
    val friendsState = remember { mutableStateOf<Api.Friends?>(null) }
    var friends by friendsState
    var incoming by remember { mutableStateOf<List<Api.RemoteOffer>>(emptyList()) }
    var outgoing by remember { mutableStateOf<List<Api.RemoteOffer>>(emptyList()) }
    // Each increment reruns the LaunchedEffect below and recomputes keyState for the selected
    // friend.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    var toFriend by remember { mutableStateOf<String?>(null) }
    var wantStone by remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Holds a string resource id, not text; it is cleared whenever a new action starts.
    val messageState = remember { mutableStateOf<Int?>(null) }
    var message by messageState
    val accepting = remember { mutableStateOf<Api.RemoteOffer?>(null) }
    val giveId = remember { mutableStateOf<String?>(null) }
    val inspectingState = remember { mutableStateOf<Api.Friend?>(null) }
    var inspectingFriend by inspectingState

    // The dialog's close callback clears inspectingFriend and bumps reload, so the friend's key
    // state is read again afterwards.
    if (inspectingFriend != null) {
        val f = inspectingFriend!!
        SafetyDialog(f.id, f.name, f.pubkey) {
            inspectingFriend = null
            reload++
        }
    }

    // The three fetches run one after another. Each failure is swallowed on its own, so a list
    // that fails to load keeps its previous value.
    LaunchedEffect(reload) {
        runCatching { Api.friends(token) }.onSuccess { friends = it }
        runCatching { Api.remoteIncoming(token) }.onSuccess { incoming = it }
        // Only offers with status "open" are kept, so they can be listed below with a cancel
        // button.
        runCatching { Api.remoteOutgoing(token) }
            .onSuccess { list -> outgoing = list.filter { it.status == "open" } }
    }

    // busy and reload are only updated after block returns or throws an ApiException. An
    // ApiException becomes a message through errorText.
    fun act(block: suspend () -> Unit) = friendTradeAct(scope, busyState, messageState, reloadState, block)

    // Remembered so it is created once, using the default locale's medium date style.
    val dateFormat = remember { DateFormat.getDateInstance(DateFormat.MEDIUM) }

    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each incoming offer gets its own card. OfferCard receives act and the setters it needs
        // to change this screen's state.
        incoming.forEach { offer ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                FriendTradeCardContent(
                    offer, data, scope, context, release, io, token, onTraded, onContent, dateFormat,
                    accepting, giveId, busyState, friendsState, messageState, reloadState, inspectingState,
                )
            }
        }

        // friendList is empty while friends is null, which is why the null check comes before the
        // isEmpty check.
        val friendList = friends?.friends.orEmpty()
        Text(stringResource(R.string.remote_new), style = MaterialTheme.typography.titleSmall)
        if (friends == null) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        } else if (friendList.isEmpty()) {
            Text(stringResource(R.string.remote_no_friends), style = MaterialTheme.typography.bodySmall)
        } else {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                friendList.forEach { f ->
                    FilterChip(selected = toFriend == f.id, onClick = { toFriend = f.id; wantStone = null }, label = { Text(f.name) })
                }
            }
            // The form only appears while toFriend matches a friend in the current list. If that
            // friend disappears after a reload, the form hides even though toFriend keeps its
            // value.
            friendList.find { it.id == toFriend }?.let { target ->
                Text(stringResource(R.string.remote_wish), style = MaterialTheme.typography.labelMedium)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The "any stone" chip stands for wantStone being null, and that null is what
                    // createRemoteOffer receives.
                    FilterChip(selected = wantStone == null, onClick = { wantStone = null }, label = { Text(stringResource(R.string.any_stone)) })
                    target.stones.forEach { s ->
                        FilterChip(selected = wantStone == s.id, onClick = { wantStone = s.id }, label = { Text(s.name) })
                    }
                }

                // Without a key nothing can be sealed for this friend; say so.
                if (release.any && target.pubkey == null) {
                    Text(
                        stringResource(R.string.remote_no_key),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Same gate as packing a parcel: refuse to seal anything
                // for a key we have seen change.
                val keyState = remember(target.id, target.pubkey, reload) {
                    // This only runs again when the target id, the pubkey or reload changes, so
                    // the key is observed afresh after the safety dialog closes.
                    FriendKeys.observe(context, target.id, target.pubkey)
                }
                if (keyState == FriendKeyBook.State.CHANGED) {
                    KeyChangedNote(target.name)
                    TextButton(onClick = { inspectingFriend = target }) {
                        Text(stringResource(R.string.safety_verify))
                    }
                }

                Button(
                    onClick = {
                        act {
                            // Captures the stone offered when the button is pressed; the parcel's
                            // id is what gets sent as the offered stone.
                            val offered = myStone
                            val payload = buildEnvelope(offered)
                            // When release.any is true, the released parts go into a parcel
                            // sealed for the friend, and the offer carries payload = null along
                            // with the parcel id and key box. Otherwise the payload is sent as it is.
                            when (release.any) {
                                true -> {
                                    // Sealed end to end for the friend's key.
                                    val (pid, kbox) = packForFriend(
                                        context, releasedContent(context, offered, release), target.id, target.pubkey, io, null,
                                    )
                                    // Nothing could be sealed: no offer goes out without its parcel.
                                    if (pid == null) { message = R.string.remote_no_key; return@act }
                                    Api.createRemoteOffer(
                                        token, target.id, offered.id, wantStone, payload = null,
                                        parcelId = pid, keyBox = kbox,
                                    )
                                    message = R.string.remote_sent_idol
                                }
                                else -> {
                                    Api.createRemoteOffer(token, target.id, offered.id, wantStone, payload)
                                    message = R.string.remote_sent
                                }
                            }
                            // This is skipped if an earlier call throws, so a failed send keeps
                            // the chosen stone.
                            wantStone = null
                        }
                    },
                    enabled = !busy && keyState != FriendKeyBook.State.CHANGED,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.remote_send, myStone.name, target.name)) }
            }
        }
        // The message is shown under the new-offer form, whether it reports success or an error.
        message?.let { Text(stringResource(it), style = MaterialTheme.typography.bodyMedium) }

        if (outgoing.isNotEmpty()) {
            Text(stringResource(R.string.remote_open), style = MaterialTheme.typography.titleSmall)
            outgoing.forEach { offer ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(
                            R.string.remote_open_line,
                            offer.stone.name, offer.toName,
                            dateFormat.format(Date(offer.expiresAt)),
                        ),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Cancelling goes through act, so the open list is fetched again and the
                    // cancelled offer drops out once the server no longer reports it as open.
                    OutlinedButton(onClick = { act { Api.cancelRemoteOffer(token, offer.id) } }) {
                        Text(stringResource(R.string.remote_cancel))
                    }
                }
            }
        }
    }
}
