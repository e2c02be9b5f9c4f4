/*
 * Sends a friend request for the captured email using a token supplied per call. It then stores
 * the email paired with an invite link and empties the input field.
 */
package app.evravik.ui.friends

import androidx.compose.runtime.MutableState
import app.evravik.data.remote.Api

internal class FriendRequestSubmit(
    private val email: String,
    private val language: String,
    private val requested: MutableState<Pair<String, String>?>,
    private val emailField: MutableState<String>,
) : suspend (String) -> Unit {
    override suspend fun invoke(token: String) {
        val res = Api.friendRequest(token, email)
        // Runs only after friendRequest returns, so if that call throws, neither requested nor the
        // field changes.
        setRequested(requested, email to inviteLink(language, res.inviteCode))
        setEmail(emailField, "")
    }
}
