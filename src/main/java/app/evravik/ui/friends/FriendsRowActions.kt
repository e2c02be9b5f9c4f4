/*
 * Renders the two follow-up actions for a chosen friend, each handing that friend to a different
 * piece of shared state.
 */
package app.evravik.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import app.evravik.R
import app.evravik.data.remote.Api

@Composable
private fun FriendsRowActions(
    fr: Api.Friend,
    chosen: MutableState<Api.Friend?>,
    safety: MutableState<Api.Friend?>,
    removing: MutableState<Api.Friend?>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each button clears chosen first and then hands fr to its own state, so after a tap the
        // friend sits in safety or removing rather than chosen.
        TextButton(onClick = { chosen.value = null; safety.value = fr }) {
            Text(stringResource(R.string.friends_this_was_me))
        }
        TextButton(onClick = { chosen.value = null; removing.value = fr }) {
            Text(stringResource(R.string.friends_remove_action))
        }
    }
}
