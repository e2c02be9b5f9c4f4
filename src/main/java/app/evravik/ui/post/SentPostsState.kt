/*
 * Queries the backend for each sent post's seen status and records the outcome in a Compose
 * snapshot map keyed by post code, mapping API failures to Locked, Offline or Unknown. checkAll
 * runs check sequentially, and onSeen fires only after a successful fetch for a post whose seen
 * flag is false.
 */
package app.evravik.ui.post

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.evravik.data.remote.Api
import app.evravik.domain.model.SentPost

/**
 * Seen-state tracker for the sender's own posts, queried from the backend by
 * post code and sender token. See [check].
 */
class SentPostsState(
    private val backend: PostBackend,
    /** Called with the post code after a successful status fetch for a post
     *  not yet marked as seen. */
    private val onSeen: (code: String) -> Unit = {},
) {
    /** Seen state per post code. */
    val states: SnapshotStateMap<String, SeenState> = mutableStateMapOf()

    /** Check one post's seen state and store it in [states]. Pending posts and
     * posts without a sender token while signed out are not queried. */
    suspend fun check(p: SentPost) {
        val senderToken = p.senderToken
        if (p.pending) {
            states[p.code] = SeenState.Pending
            return
        }
        // A missing or blank token still goes to the backend when signed in.
        if ((senderToken.isNullOrBlank()) && !backend.signedIn) { states[p.code] = SeenState.Unknown; return }
        // Loading is set only on a post's first check, so a re-check keeps the previous state
        // visible until the new result replaces it.
        if (p.code !in states) states[p.code] = SeenState.Loading
        states[p.code] = try {
            backend.status(p.code, senderToken.orEmpty())?.let {
                if (!p.seen) onSeen(p.code)
                SeenState.Seen(it.openedMillis, it.claimedMillis, it.unlockedMillis)
            } ?: SeenState.Unknown
        } catch (e: Api.ApiException) {
            when {
                // This case is tested before code 0, so a "seen_required" error is Locked whatever
                // its code.
                e.code == 402 || e.error == "seen_required" -> SeenState.Locked
                e.code == 0 -> SeenState.Offline
                // Any other API error
                else -> SeenState.Unknown
            }
        }
    }

    /** Check the posts one after another. */
    suspend fun checkAll(list: List<SentPost>) { for (p in list) check(p) }
}
