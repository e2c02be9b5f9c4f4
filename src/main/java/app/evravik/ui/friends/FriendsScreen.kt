/*
 * Shows the signed-in user's friends screen and runs every friend action against `Api`. A
 * `LaunchedEffect` keyed on `token` and `reloadCounter` fetches the friend list. Until a list
 * arrives, a loading or offline placeholder stands in for the content. After that the screen shows
 * the account rows, the friend list, the add and invite cards and any error. The dialogs open and
 * close by setting a nullable state to a value or back to null: `inviteLink`, `viewing`,
 * `removing` and `safetyFriend`. Every change goes through `act`, which sets `busy`, runs the
 * call, maps API error codes to messages and then bumps `reloadCounter` so the list is fetched
 * again.
 */
package app.evravik.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.ui.SubScreen
import kotlinx.coroutines.launch

/**
 * Friends — see/add/remove friends + mint an invite link.
 */
@Composable
fun FriendsScreen(token: String?, myName: String, myPubkey: String?, onBack: () -> Unit) {
    // The context is passed to the copy and share helpers and to `getString` when the invite text
    // is built.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no list has loaded yet. Once a list has loaded, a later failed fetch only sets
    // `failed`, and the old list stays on screen because the placeholder is shown only while this
    // is null.
    var friends by remember { mutableStateOf<Api.Friends?>(null) }
    var failed by remember { mutableStateOf(false) }
    // This is a key of the fetch effect, so each increment restarts the effect and reloads the
    // list.
    var reloadCounter by remember { mutableIntStateOf(0) }
    var safetyFriend by remember { mutableStateOf<Api.Friend?>(null) }

    // The safety dialog is present whenever `safetyFriend` is set, and its dismiss callback clears
    // it. It is opened only from the friend details dialog.
    safetyFriend?.let { f ->
        SafetyDialog(f.id, f.name, f.pubkey) { safetyFriend = null }
    }
    // Only the add-field text survives configuration changes. The other states, including an open
    // dialog, reset to their initial values.
    var addText by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var inviteLink by remember { mutableStateOf<Pair<String, String>?>(null) } // (code, url)
    var removing by remember { mutableStateOf<Api.Friend?>(null) }
    // Holds a string resource id rather than text. Null hides the message, and each new `act`
    // clears it.
    var error by remember { mutableStateOf<Int?>(null) }
    var viewing by remember { mutableStateOf<Api.Friend?>(null) }

    // Any failure (including auth errors) surfaces as "offline", never as an
    // empty friends list.
    LaunchedEffect(token, reloadCounter) {
        // With no token no request is sent. The screen shows offline, or keeps an earlier list if
        // one had loaded.
        if (token == null) {
            failed = true
            return@LaunchedEffect
        }
        try {
            // A successful fetch replaces the list and clears the offline flag. Any thrown error
            // just marks the screen as offline.
            friends = Api.friends(token)
            failed = false
        } catch (_: Throwable) {
            failed = true
        }
    }

    // Does nothing when there is no token. Otherwise it clears the last error, disables the inputs
    // and runs `block` with the token in the screen's coroutine scope.
    fun act(block: suspend (String) -> Unit) {
        if (token == null) return
        error = null
        busy = true
        scope.launch {
            try {
                block(token)
            } catch (e: Api.ApiException) {
                error = when (e.code) {
                    0 -> R.string.login_offline
                    429 -> R.string.friends_too_many
                    else -> R.string.gift_err_other
                }
            }
            // This runs after success or after a caught `ApiException`. It re-enables the inputs
            // and refetches, so the list shows the server's state, for example a newly added or
            // removed friend.
            busy = false
            reloadCounter++
        }
    }

    SubScreen(stringResource(R.string.friends_title), onBack) {
        // A local copy lets `f` smart-cast to non-null in the `else` branch, which the delegated
        // `friends` property would not allow.
        val f = friends
        when {
            f == null -> Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The spinner appears only while the load is still pending. After a failure, only
                // the offline text is shown.
                if (!failed) CircularProgressIndicator(modifier = Modifier.size(28.dp))
                Text(
                    text = stringResource(if (failed) R.string.login_offline else R.string.loading),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            else -> Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // YOUR account rows — your name + your public identifier,
                // copyable.
                YourRow(stringResource(R.string.friends_my_name), Icons.Outlined.Person, myName) {
                    copyWithToast(context, myName)
                }
                // With no public key the row shows a dash, but the raw nullable `myPubkey` is
                // still what is passed to `copyWithToast`.
                YourRow(
                    stringResource(R.string.account_id_label),
                    Icons.Outlined.Fingerprint,
                    myPubkey ?: "—",
                ) { copyWithToast(context, myPubkey) }

                SectionHeader(stringResource(R.string.friends_title_list), Icons.Outlined.People)
                // An empty list that loaded successfully shows this message. A failed load never
                // reaches this branch with an empty list.
                if (f.friends.isEmpty()) {
                    Text(
                        stringResource(R.string.friends_empty),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                } else {
                    // Each cell's position comes from its index and the total count, e.g. indices
                    // 0, 1 and 2 with size 3. Tapping a cell opens the details dialog for that
                    // friend.
                    f.friends.forEachIndexed { i, fr ->
                        SettingCell(
                            position = ruleCellPosition(i, f.friends.size),
                            title = fr.name,
                            subtitle = null,
                            icon = Icons.Outlined.Person,
                            onClick = { viewing = fr },
                        )
                    }
                }

                // ADD a friend: paste their username OR their account id. Two
                // distinct call-to-action cards (paste row · invite card).
                SectionHeader(stringResource(R.string.friends_add_header), Icons.Outlined.PersonAdd)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = nixCardShape(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ),
                ) {
                    Row(
                        modifier = Modifier.padding(start = 14.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The field and both action buttons are disabled while any `act` call is
                        // running, which stops overlapping requests.
                        NixOutlinedField(
                            value = addText,
                            onValueChange = { addText = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text(stringResource(R.string.friends_id_hint)) },
                            enabled = !busy,
                        )
                        Spacer(Modifier.size(4.dp))
                        // The input is trimmed before it is sent. `addText` is cleared only after
                        // `addFriend` returns without throwing, so a rejected entry stays in the
                        // field for editing.
                        TextButton(
                            onClick = { act { tok -> Api.addFriend(tok, addText.trim()); addText = "" } },
                            enabled = !busy,
                        ) { Text(stringResource(R.string.add)) }
                    }
                }

                // INVITE — a separate card with a mint button.
                SectionHeader(stringResource(R.string.friends_invite_header), Icons.Outlined.QrCode)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = nixCardShape(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.Link,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                stringResource(R.string.friends_invite),
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                            )
                            Text(
                                stringResource(R.string.friends_invite_hint),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The URL is built locally from the returned code. Storing the pair opens
                        // the invite dialog, and the refetch after `act` follows.
                        TextButton(
                            onClick = {
                                act { tok ->
                                    val r = Api.createInvite(tok)
                                    inviteLink = r.code to inviteLink(null, r.code)
                                }
                            },
                            enabled = !busy,
                        ) { Text(stringResource(R.string.create)) }
                    }
                }
                // The error text appears under the invite card. It belongs only to the loaded
                // branch, so it is hidden while the placeholder is showing.
                error?.let {
                    Text(
                        stringResource(it),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
        }
    }

    // The confirm button is labelled with the invite code itself. Tapping it copies the
    // `friends_invite_shared` text, filled with `myName` and the URL. Every button clears
    // `inviteLink`, which closes the dialog.
    inviteLink?.let { (code, url) ->
        AlertDialog(
            onDismissRequest = { inviteLink = null },
            confirmButton = {
                TextButton(onClick = {
                    copyWithToast(context, context.getString(R.string.friends_invite_shared, myName, url))
                    inviteLink = null
                }) { Text(code) }
            },
            dismissButton = {
                Row {
                    // This hands `myName` and the URL to `shareInvite`, then closes the dialog.
                    TextButton(onClick = {
                        shareInvite(context, myName, url)
                        inviteLink = null
                    }) { Text(stringResource(R.string.share)) }
                    TextButton(onClick = { inviteLink = null }) { Text(stringResource(R.string.close)) }
                }
            },
            title = { Text(stringResource(R.string.friends_invite)) },
            text = { Text(stringResource(R.string.friends_invite_hint)) },
        )
    }

    // Friend details: name as title, the full pubkey, plus safety check and
    // removal.
    viewing?.let { fr ->
        AlertDialog(
            onDismissRequest = { viewing = null },
            confirmButton = { TextButton(onClick = { viewing = null }) { Text(stringResource(R.string.close)) } },
            title = { Text(fr.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the friend's full public key as plain text under their name.
                    Text(fr.pubkey ?: "—", style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Closing the details dialog before setting `safetyFriend` ensures only
                        // one dialog is open at a time.
                        IconButton(onClick = {
                            viewing = null
                            safetyFriend = fr
                        }) {
                            Icon(Icons.Outlined.Fingerprint, contentDescription = null)
                        }
                        // Deleting is a two-step action: this button only moves from the details
                        // dialog to the removal confirmation.
                        IconButton(onClick = {
                            viewing = null
                            removing = fr
                        }) {
                            Icon(
                                Icons.Outlined.Delete,
                                contentDescription = stringResource(R.string.log_delete),
                            )
                        }
                    }
                }
            },
        )
    }

    // Confirming passes the captured friend's id to `removeFriend` and closes the dialog at once,
    // without waiting for the result. Any error then appears under the invite card, and the list
    // reloads through `act`.
    removing?.let { fr ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = {
                    act { tok -> Api.removeFriend(tok, fr.id) }
                    removing = null
                }) { Text(stringResource(R.string.log_delete)) }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(stringResource(R.string.settings_cancel)) } },
            text = { Text(stringResource(R.string.friends_remove_confirm, fr.name)) },
        )
    }
}
