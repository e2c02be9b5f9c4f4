/*
 * Renders the friends screen body inside a caller-owned column. All state is hoisted into
 * MutableState parameters, and this composable writes only email, requested and chosen. A null
 * token stops after the intro. Otherwise the user can send a friend request by email or run a
 * sync, and each action goes through act with the shared busy, error and reload states. The
 * Api.Friends value and the failed flag then choose between an offline message, a spinner, or the
 * full content: incoming requests, the friend list with each friend's stones, and this year's
 * reward count.
 */
package app.evravik.ui.friends

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.usecase.validEmail
import app.evravik.ui.SectionTitle
import app.evravik.ui.stone.StoneView
import kotlinx.coroutines.CoroutineScope

/**
 * busyState, errorState and reloadState are passed unchanged to act and to FriendRequestRow, so
 * the buttons and request rows share one busy flag and one error slot.
 */
@Composable
internal fun ColumnScope.FriendsScreenContent(
    token: String?,
    emailState: MutableState<String>,
    scope: CoroutineScope,
    language: String,
    context: Context,
    myName: String?,
    busyState: MutableState<Boolean>,
    requestedState: MutableState<Pair<String, String>>,
    errorState: MutableState<Int?>,
    reloadState: MutableIntState,
    friendsState: MutableState<Api.Friends?>,
    failedState: MutableState<Boolean>,
    chosenState: MutableState<Api.Friend?>,
) {
    // The locals declared with var are assigned in this composable; the val ones are only read
    // here.
    var email by emailState
    val busy by busyState
    var requested by requestedState
    val error by errorState
    val friends by friendsState
    val failed by failedState
    var chosen by chosenState

    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.friends_intro), style = MaterialTheme.typography.bodyMedium)

        // With no token there is nothing to add, sync or list, so return@Column leaves only the
        // intro and the account notice in the scrolling column.
        if (token == null) {
            Text(stringResource(R.string.trade_need_account))
            return@Column
        }

        SectionTitle(stringResource(R.string.friends_add))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.take(254) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.friends_email_hint)) },
            isError = email.isNotBlank() && !validEmail(email.trim()),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        // The button is enabled only for a valid trimmed address while not busy, so an invalid
        // address never reaches Api.addFriend from here.
        Button(
            onClick = {
                // Requests are sent with the address trimmed and lowercased.
                val normalized = email.trim().lowercase()
                act(token, scope, busyState, errorState, reloadState) { t ->
                    val r = Api.addFriend(t, normalized, language)
                    if (r.ok) {
                        requested = requested.copy(first = normalized)
                        email = ""
                        R.string.friends_requested
                    } else if (r.code == 409) {
                        R.string.friends_exists
                    } else if (r.code == 429) {
                        R.string.rate_limited
                    } else {
                        R.string.friends_invite_not_account
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = validEmail(email.trim()) && !busy,
        ) { Text(stringResource(R.string.friends_add)) }
        // Sync shares an invite link made with the token. It is disabled only while busy, not by
        // the email field.
        OutlinedButton(
            onClick = { act(token, scope, busyState, errorState, reloadState) { InviteShare(context, myName.orEmpty(), language)(it) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) { Text(stringResource(R.string.friends_sync)) }
        // Shown only when errorState holds a resource id; null renders nothing.
        error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }

        // Copied into a local val so the when branches can smart-cast it to non-null.
        val st = friends
        // Branch order matters. A missing list with failed set shows the offline text, a missing
        // list otherwise shows the spinner, and only a loaded value renders the sections.
        when {
            st == null && failed -> Text(stringResource(R.string.login_offline))
            st == null -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            else -> {
                // The requests heading and cards appear only when there are incoming requests.
                if (st.incoming.isNotEmpty()) {
                    SectionTitle(stringResource(R.string.friends_requests))
                    st.incoming.forEach { req ->
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            ),
                        ) {
                            FriendRequestRow(req, token, scope, busyState, errorState, reloadState)
                        }
                    }
                }

                SectionTitle(stringResource(R.string.friends_list))
                // An empty friend list still shows its heading, followed by the none message.
                if (st.friends.isEmpty()) {
                    Text(stringResource(R.string.friends_none), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                st.friends.forEach { f ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                    ) {
                        // Tapping the name row opens the friend's details.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { chosen = f }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(f.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                            Text(
                                "\u203a",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                        // Stones scroll sideways, so any number of them fits on one row. Each is
                        // drawn at 56 by 42 dp with the third StoneView argument false, and its
                        // name is limited to one line.
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            f.stones.forEach { stone ->
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    StoneView(stone.toStone(), Modifier.size(56.dp, 42.dp), false)
                                    Text(stone.name, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                    // The divider follows every friend, including the last one.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }

                SectionTitle(stringResource(R.string.friends_reward_title))
                Text(stringResource(R.string.friends_reward_text), style = MaterialTheme.typography.bodySmall)
                // The count fills the friends_reward_count format with rewardsThisYear.
                Text(
                    stringResource(R.string.friends_reward_count, st.rewardsThisYear),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
