/*
 * Wraps one bag-code redemption in state that Compose can observe. redeem normalizes the input and
 * marks the work busy, then asks the backend. It either stores the remaining count and passes it
 * to onBag, or turns an ApiException into a string resource id held in error.
 */
package app.evravik.ui.post

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.evravik.R
import app.evravik.data.remote.Api
import app.evravik.domain.usecase.PostPricing

/**
 * Redeems a bag code: normalizes it, calls the backend, maps failures onto
 * string resources and hands the remaining count back.
 */
class BagRedeemer(
    private val backend: PostBackend,
    private val onBag: (Int) -> Unit = {},
) {
    var busy by mutableStateOf(false)
    var error by mutableStateOf<Int?>(null)
    /** Bags left after the last accepted code. */
    var remaining by mutableStateOf<Int?>(null)

    /**
     * Run a bag code. Returns true when it was accepted; `remaining` then holds
     * the count left. Returns false with `error` set to a string resource.
     */
    suspend fun redeem(raw: String): Boolean {
        // A code that PostPricing rejects fails before busy is set or any call is made.
        val code = PostPricing.normalizeBagCode(raw)
            ?: run { error = R.string.bag_code_invalid; return false }
        busy = true
        // The old error is cleared so a retry shows no stale message while it runs.
        error = null
        try {
            val bag: Api.PostBag = backend.redeemBag(code)
            remaining = bag.remaining
            onBag(bag.remaining)
            return true
        } catch (e: Api.ApiException) {
            error = when {
                e.code == 0 -> R.string.post_offline
                // The first matching branch wins; for example, a 404 whose error is bag_expired
                // maps to expired, not invalid.
                e.code == 409 || e.error == "bag_used" || e.error == "bag_claimed" ->
                    R.string.bag_code_used
                e.code == 410 || e.error == "bag_expired" -> R.string.bag_code_expired
                e.code == 401 || e.code == 403 -> R.string.bag_code_account
                e.code == 400 || e.code == 404 -> R.string.bag_code_invalid
                else -> R.string.post_err_other
            }
            return false
        } finally {
            // busy is reset on every path, including exceptions other than ApiException, which
            // pass on to the caller.
            busy = false
        }
    }
}
