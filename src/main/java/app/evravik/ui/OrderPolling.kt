package app.evravik.ui

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.evravik.R
import app.evravik.data.billing.PayResult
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

/**
 * Settles the pending orders: a paid one is announced, orders still open are shown as pending.
 */
suspend fun pollOrders(
    repo: StoneRepository,
    payments: Payments,
    context: Context,
) {
    val result = when {
        payments.settleOrders() -> PayResult.DONE
        repo.data.value.pendingOrders.isNotEmpty() -> PayResult.PENDING
        else -> return
    }
    payMessage(result)?.let { toast(context, it) }
}

/** The text telling the outcome of a purchase; none while the payment page is open. */
@StringRes
fun payMessage(result: PayResult): Int? = when (result) {
    PayResult.DONE -> R.string.pay_done
    PayResult.STARTED, PayResult.CANCELLED -> null
    PayResult.PENDING -> R.string.pay_pending
    PayResult.NOT_CONFIRMED -> R.string.pay_confirm_first
    PayResult.NOT_ON_SERVER -> R.string.pay_not_on_server
    PayResult.OFFLINE -> R.string.pay_offline
    PayResult.UNAVAILABLE -> R.string.pay_unavailable
    PayResult.FAILED -> R.string.pay_failed
}
