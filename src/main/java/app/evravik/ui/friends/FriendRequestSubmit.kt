/*
 * Sends a friend request for the captured email using a token supplied per call. It then stores
 * the email paired with an invite link when the address has no account yet, and empties the
 * input field.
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
        val res = Api.addFriend(token, email, language)
        // Runs only after addFriend returns, so if that call throws, neither requested nor the
        // field changes. An address without an account comes back with an invite code.
        res.inviteCode?.let { requested.value = email to inviteLink(language, it) }
        emailField.value = ""
    }
}
