/*
 * Folds a claimed or sent post into AppData: the account step runs first, any non-blank owner name
 * overrides after it, and postClaimed finishes by receiving the stone as a gift.
 */
@file:JvmName("SteinPostKt")

package app.evravik.domain.usecase

import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone

/** Apply a claimed post: with an [account], log in when it is the same
 *  owner, otherwise switch to it; a non-blank [ownerName] replaces the
 *  stored one; then the [stone] is received as a gift. */
fun AppData.postClaimed(account: Account?, ownerName: String, stone: Stone): AppData {
    var data = this
    if (account != null) {
        // A null ownerId never counts as the same owner, so two accounts that both lack ids go
        // through switchAccount.
        data = if (this.account?.ownerId != null && this.account?.ownerId == account.ownerId) {
            loggedIn(account) // same owner: plain login
        } else {
            switchAccount(account)
        }
    }
    // Applied after the account step so the switch cannot replace it; the name is trimmed, and a
    // blank name keeps the stored one.
    if (ownerName.isNotBlank()) data = data.copy(ownerName = ownerName.trim())
    // Runs last so the gift lands in the account state chosen above.
    return data.giftReceived(stone, null)
}

/** Account first for a sender: log in when it is the same owner,
 *  otherwise switch to it while keeping the sent posts; a non-blank
 *  [ownerName] replaces the stored one. */
fun AppData.postSenderReady(account: Account, ownerName: String): AppData {
    var data = if (this.account?.ownerId != null && this.account?.ownerId == account.ownerId) {
        loggedIn(account)
    } else {
        // sentPosts is the receiver's list, put back over whatever switchAccount produced.
        switchAccount(account).copy(sentPosts = sentPosts) // sent posts survive the switch
    }
    if (ownerName.isNotBlank()) data = data.copy(ownerName = ownerName.trim())
    return data
}

/** A preview stone built from a post view; the remaining fields keep
 *  their defaults. */
fun Api.PostView.previewStone(): Stone = Stone(
    id = "post-$code", seed = seed, serial = 0, name = name,
    adoptedAt = createdAt, eyes = listOf(eye), wornEye = eye,
    kind = kind,
)
