package app.evravik.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.evravik.R
import app.evravik.data.billing.Payments
import app.evravik.data.local.StoneRepository
import app.evravik.domain.model.AppData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The banners shown with the app content: the email-taken notice (only while the account has no
 * token), the email-confirmation banner and the update banner.
 */
class BannerHost(
    private val repo: StoneRepository,
    private val data: State<AppData>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val payments: Payments,
    private val syncError: MutableState<String?>,
    private val loginRequested: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The notice shows only while the sync error is "email_taken" and the account has no
        // token, so a later login hides it.
        if (syncError.value == "email_taken" && data.value.account?.token == null) {
            EmailTakenBanner {
                loginRequested.value = true
                // Clearing the error hides this banner on the next recomposition; dropping the
                // account makes the requested login start fresh.
                syncError.value = null
                repo.update { it.copy(account = null) }
            }
        }
        // The confirm action does nothing while the account or its token is null.
        ConfirmBanner(
            account = data.value.account,
            onConfirm = { data.value.account?.token?.let { tok -> scope.launch { loginWithToken(tok, context, scope, repo, payments, syncError) } } },
            // Sync once, then tell the user if the account is now confirmed.
            onRecheck = { scope.launch {
                syncOnce(repo, payments, syncError)
                // Reads repo.data after syncOnce returns, so the check sees what that sync stored.
                if (repo.data.value.account?.confirmed == true) toast(context, R.string.confirm_done)
            } },
        )
        UpdateBanner()
    }
}
