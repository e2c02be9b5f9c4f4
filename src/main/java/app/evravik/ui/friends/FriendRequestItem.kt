/*
 * Draws one incoming friend request as a row with the sender's name and Decline and Accept
 * buttons. Each button hands act the shared token, scope, busy, error and reload holders, together
 * with an action that answers this request's id.
 */
package app.evravik.ui.friends

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.data.remote.Api
import kotlinx.coroutines.CoroutineScope

internal class FriendRequestItem(
    private val request: Api.FriendRequest,
    private val token: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Int?>,
    private val reload: MutableIntState,
) {
    @Composable
    public fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the name all the width the two buttons leave, which pushes the
            // buttons to the row's end.
            Text(stringResource(R.string.friends_request_from, request.fromName), Modifier.weight(1f))
            // A new FriendDecline is built on each click and bound to this row's request.
            TextButton(onClick = {
                act(token,
                    scope,
                    busy,
                    error,
                    reload,
                    FriendDecline(request))
            }, content = { Text(stringResource(R.string.friends_decline)) })
            // This matches the Decline call except for the action, so both buttons share the same
            // busy, error and reload state.
            TextButton(onClick = {
                act(token,
                    scope,
                    busy,
                    error,
                    reload,
                    FriendAccept(request))
            }, content = { Text(stringResource(R.string.friends_accept)) })
        }
    }
}
