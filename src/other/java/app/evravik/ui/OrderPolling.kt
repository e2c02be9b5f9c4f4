package app.evravik.ui

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.evravik.data.billing.Payments
import app.evravik.data.local.StoneRepository

/**
 * Each time the app reaches the foreground (RESUMED), poll once for orders.
 */
suspend fun orderPollingOnResume(
    lifecycle: Lifecycle,
    repo: StoneRepository,
    payments: Payments,
    context: Context,
) {
    // The block is cancelled when the app leaves RESUMED, so a poll in progress stops, and it
    // restarts on every resume.
    lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        pollOrders(repo, payments, context)
    }
}
