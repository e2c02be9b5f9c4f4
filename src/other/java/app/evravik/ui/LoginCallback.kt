package app.evravik.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.evravik.data.billing.Payments
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards a finished login to [loggedIn] together with the captured app state.
 */
class LoginCallback(
    private val repo: StoneRepository,
    private val scope: CoroutineScope,
    private val loginRequested: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
    private val restoring: MutableState<Boolean>,
    private val payments: Payments,
    private val syncError: MutableState<String?>,
    private val context: Context,
) : (String, String, Api.RegisterRes) -> Unit {
    /**
     * The arguments arrive as token, birth, res and are passed after the captured state, in the
     * order loggedIn takes them.
     */
    override fun invoke(token: String, birth: String, res: Api.RegisterRes) =
        loggedIn(repo, scope, loginRequested, screen, restoring, payments, syncError,
            context, token, birth, res)
}
