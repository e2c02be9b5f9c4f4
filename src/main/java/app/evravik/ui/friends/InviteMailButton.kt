/*
 * Button that mails an invite to one address and then clears the shared request state.
 */
package app.evravik.ui.friends

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.evravik.R

@Composable
private fun InviteMailButton(
    context: Context,
    addr: String,
    myName: String,
    link: String,
    requested: MutableState<Pair<String, String>?>
) {
    // Nulling requested afterwards lets the caller drop the pending invite; this button never
    // reads the pair itself.
    TextButton(onClick = {
        sendInviteMail(context, addr, myName, link)
        requested.value = null
    }) { Text(stringResource(R.string.friends_mail_invite)) }
}
