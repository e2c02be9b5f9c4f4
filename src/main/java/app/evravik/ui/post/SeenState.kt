package app.evravik.ui.post

/** Seen status of a sent post. */
sealed interface SeenState {
    /** The post is still pending. */
    data object Pending : SeenState
    /** The seen status couldn't be determined. */
    data object Unknown : SeenState
    /** The status request failed without a server response (error code 0). */
    data object Offline : SeenState
    /** Status check in progress. */
    data object Loading : SeenState
    /** The status is locked (402 or "seen_required"). */
    data object Locked : SeenState
    /** Fetched status timestamps. */
    data class Seen(
        val openedAt: Long?, val claimedAt: Long?,
        val unlockedAt: Long? = null,
    ) : SeenState
}
