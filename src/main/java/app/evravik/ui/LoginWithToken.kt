package app.evravik.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.evravik.R
import app.evravik.data.billing.Payments
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.usecase.loggedIn
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Logs in with a server token: reads the owner it belongs to, takes it in like any login and syncs
 * in [scope]. An e-mail found confirmed now is told; a failed read is told and changes nothing.
 */
suspend fun loginWithToken(
    token: String,
    context: Context,
    scope: CoroutineScope,
    repo: StoneRepository,
    payments: Payments,
    syncError: MutableState<String?>,
) {
    val me = try {
        Api.me(token)
    } catch (e: Api.ApiException) {
        toast(context, if (e.code == 0) R.string.confirm_offline else R.string.login_again)
        return
    }
    val known = repo.data.value.account
    val language = me.language ?: known?.language ?: Locale.getDefault().language
    repo.update {
        it.loggedIn(Account(me.email ?: "", "", me.city ?: "", language,
            ownerId = me.ownerId, token = token, confirmed = me.confirmed))
    }
    if (me.confirmed && known?.confirmed != true) toast(context, R.string.confirm_done)
    scope.launch { syncOnce(repo, payments, syncError) }
}
