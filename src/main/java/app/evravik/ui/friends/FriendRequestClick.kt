/*
 * Wraps the friend-request send action as a no-argument function so it can be passed around as a
 * click callback.
 */
package app.evravik.ui.friends

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class FriendRequestClick(
    private val token: String,
    private val requested: MutableState<Pair<String, String>?>,
    private val email: String,
    private val emailField: MutableState<String>,
    private val language: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Int?>,
    private val reload: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        // Every call forwards the same captured state holders to sendFriendRequest, so its changes
        // reach whoever created this instance.
        return sendFriendRequest(token, requested, email, emailField, language, scope, busy, error, reload)
    }
}
