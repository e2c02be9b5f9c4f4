/*
 * Rejects the captured friend request by its id; the token arrives per call, not at construction.
 */
package app.evravik.ui.friends

import app.evravik.data.remote.Api

internal class FriendDecline(
    private val request: Api.FriendRequest,
) : suspend (String) -> Unit {
    override suspend fun invoke(token: String) {
        Api.answerFriend(token, request.id, false)
    }
}
