/*
 * Fetches an invite with the per-call token, builds a link from its code and language, and passes
 * it with myName to shareInvite.
 */
package app.evravik.ui.friends

import android.content.Context
import app.evravik.data.remote.Api

internal class InviteShare(
    private val context: Context,
    private val myName: String,
    private val language: String,
) : suspend (String) -> Unit {
    override suspend fun invoke(token: String) {
        val invite = Api.createInvite(token)
        shareInvite(context, myName, inviteLink(language, invite.code))
    }
}
