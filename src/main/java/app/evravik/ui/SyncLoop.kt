package app.evravik.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.evravik.data.billing.Payments
import app.evravik.data.local.StoneRepository
import app.evravik.data.remote.AccountSync
import app.evravik.data.remote.Api
import app.evravik.domain.model.AppData
import kotlinx.coroutines.delay

/** Background sync loop while signed in; syncs more often until the account is confirmed. */
suspend fun syncLoop(
    repo: StoneRepository,
    data: State<AppData>,
    payments: Payments,
    syncError: MutableState<String?>,
) {
    if (data.value.account == null || !Api.enabled) return
    syncOnce(repo, payments, syncError)
    while (true) {
        if (syncError.value == "email_taken") break // never auto-retry a rejected address
        // Reads repo.data, not data; a missing account ends the loop.
        val confirmed = repo.data.value.account?.let { it.confirmed && it.token != null } ?: break
        // 300_000 ms is 5 minutes once confirmed with a token, otherwise 15 seconds.
        delay(if (confirmed) 300_000L else 15_000L)
        // Checked again because sign-out or disabling the API can happen during the wait.
        if (data.value.account == null || !Api.enabled) break
        syncOnce(repo, payments, syncError)
    }
}

/**
 * One sync with the server; its error code (null when none) goes to [syncError]. The payments
 * spent by that sync are settled afterwards.
 */
suspend fun syncOnce(
    repo: StoneRepository,
    payments: Payments,
    syncError: MutableState<String?>,
) {
    syncError.value = AccountSync.sync(repo)
    payments.settleSpent()
}
