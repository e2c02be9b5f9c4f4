/*
 * Thin suspend wrapper passing a friend's id and token to Api.
 */
package app.evravik.ui.friends

import app.evravik.data.remote.Api

// Deletes the friend link on the server.
private suspend fun removeFriend(token: String, fr: Api.Friend) {
    Api.removeFriend(token, fr.id)
}
