/*
 * Accepts the captured friend request by its id, passing true where FriendDecline passes false.
 */
package app.evravik.ui.friends

import app.evravik.data.remote.Api

internal class FriendAccept(
    private val request: Api.FriendRequest,
) : suspend (String) -> Unit {
    override suspend fun invoke(token: String) {
        Api.answerFriend(token, request.id, true)
    }
}
