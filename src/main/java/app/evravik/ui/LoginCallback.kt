package app.evravik.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.evravik.R
import app.evravik.data.billing.Payments
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.usecase.loggedIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
     * The arguments arrive as email, language, res and are passed after the captured state, in the
     * order loggedIn takes them.
     */
    override fun invoke(email: String, language: String, res: Api.RegisterRes) =
        loggedIn(repo, scope, loginRequested, screen, restoring, payments, syncError,
            context, email, language, res)
}

/**
 * Takes a finished login into the data (the known owner keeps its account, another owner starts a
 * fresh profile), goes home and pulls the account's stones, with [restoring] set meanwhile.
 */
fun loggedIn(
    repo: StoneRepository,
    scope: CoroutineScope,
    loginRequested: MutableState<Boolean>,
    screen: MutableState<Screen>,
    restoring: MutableState<Boolean>,
    payments: Payments,
    syncError: MutableState<String?>,
    context: Context,
    email: String,
    language: String,
    res: Api.RegisterRes,
) {
    // Birth date and city are not part of a login: the known owner keeps its own, and for another
    // owner the sync brings the city.
    val account = Account(email, "", "", language,
        ownerId = res.ownerId, token = res.token, confirmed = res.confirmed)
    repo.update { it.loggedIn(account) }
    loginRequested.value = false
    syncError.value = null
    // Set before home shows, so home waits for the account's stones.
    restoring.value = true
    screen.value = Screen.Home
    toast(context, R.string.login_welcome)
    scope.launch {
        syncOnce(repo, payments, syncError)
        restoring.value = false
    }
}
