/*
 * Wraps the invite-sharing action as a no-argument function for use as a callback. Each call
 * forwards the captured context, name, language, token, scope and state holders to shareNewInvite.
 */
package app.evravik.ui.friends

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class InviteShareClick(
    private val context: Context,
    private val myName: String,
    private val language: String,
    private val token: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Int?>,
    private val reload: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        return shareNewInvite(context, myName, language, token, scope, busy, error, reload)
    }
}
