/*
 * Holds Compose-observable state for a received post and its unlock puzzle, driven by suspend
 * calls to the backend. load fills post, or maps an ApiException to a string id in error. unlock
 * sends a trimmed guess and, on success, replaces post with the revealed lines; on failure it
 * records attemptsLeft, a cooldown deadline and an error id. The injected now clock sets
 * retryUntil and is read by waitSeconds, so both use the same millisecond timeline.
 */
package app.evravik.ui.post

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.evravik.R
import app.evravik.data.remote.Api

/**
 * State for the receive view of a post, backed by [backend].
 */
class PostReceiveState(
    val code: String,
    private val backend: PostBackend,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    var post by mutableStateOf<Api.PostView?>(null)
    var loading by mutableStateOf(true)

    /** Load error as a `R.string` id, or null. */
    var error by mutableStateOf<Int?>(null)
    var reported by mutableStateOf(false)

    // Unlock puzzle and its cooldown.
    var unlocking by mutableStateOf(false)
    var attemptsLeft by mutableStateOf<Int?>(null)
    var retryUntil by mutableStateOf<Long?>(null)

    /** Error for the unlock attempt as a `R.string` id, or null. */
    var unlockError by mutableStateOf<Int?>(null)
    var justUnlocked by mutableStateOf(false)

    /** True while the post is locked and its lines are still hidden. */
    val locked: Boolean get() = post?.let { it.locked && it.lines.isEmpty() } ?: false

    /** Seconds remaining in the cooldown, ceiled, at [at] (defaults to now). */
    fun waitSeconds(at: Long = now()): Long {
        val until = retryUntil ?: return 0L
        // Adding 999 rounds up, so a partial second still counts: 1500 ms left gives
        // (1500+999)/1000 = 2. A past deadline is clamped to 0.
        return ((until - at + 999) / 1000).coerceAtLeast(0L)
    }

    suspend fun load() {
        loading = true
        error = null
        try {
            post = backend.view(code)
        } catch (e: Api.ApiException) {
            // The server error string is checked before the status codes, so payment_pending wins
            // whatever the code is. A code of 0 is treated as offline.
            error = when (e.error) {
                "payment_pending" -> R.string.post_pending
                else -> if (e.code == 404 || e.code == 410 || e.code == 400) R.string.post_gone
                        else if (e.code == 0) R.string.post_offline
                        else R.string.post_err_other
            }
        } finally {
            loading = false
        }
    }

    /**
     * Submits an unlock attempt. Returns true iff the post was unlocked. Updates
     * [attemptsLeft], [retryUntil] and [unlockError]. A no-op without a post, for a blank
     * guess, while unlocking or during a cooldown.
     */
    suspend fun unlock(guess: String): Boolean {
        val view = post ?: return false
        val g = guess.trim()
        // These checks run before unlocking is set, so a second call made during an attempt or a
        // cooldown returns false without contacting the backend.
        if (g.isEmpty() || unlocking || waitSeconds() > 0) return false
        unlocking = true
        unlockError = null
        try {
            val res = backend.unlock(code, g)
            post = view.copy(
                lines = res.lines, deletedByOwner = false,
                locked = true, unlockedAt = res.unlockedAt,
            )
            attemptsLeft = null
            retryUntil = null
            justUnlocked = true
            return true
        } catch (e: Api.ApiException) {
            val body = Api.errorBody(e, Api.UnlockError.serializer())
            attemptsLeft = body?.attemptsLeft
            val retryAfter = body?.retryAfter?.takeIf { it > 0 }
            // retryAfter is scaled to milliseconds on the now() timeline: 30 becomes now()+30000.
            // A missing or non-positive value clears the cooldown.
            retryUntil = retryAfter?.let { now() + it * 1000 }
            when {
                e.error == "wrong_guess" || e.error == "invalid_guess" ->
                    unlockError = R.string.lock_wrong
                e.code == 429 -> unlockError = R.string.lock_wait_short
                e.error == "not_locked" -> {
                    unlockError = null
                    // Reloads the post when the server says it is not locked; a failed reload is
                    // swallowed and the current post is kept.
                    runCatching { post = backend.view(code) }
                }
                else -> unlockError = when {
                    e.code == 0 -> R.string.post_offline
                    e.code == 404 || e.code == 410 -> R.string.post_gone
                    else -> R.string.post_err_other
                }
            }
            return false
        } finally {
            unlocking = false
        }
    }

    suspend fun report() {
        // A failed report is ignored and leaves reported false, so it can be tried again.
        runCatching { backend.report(code) }.onSuccess { reported = true }
    }
}
