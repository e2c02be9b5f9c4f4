package app.evravik.ui

import android.content.Context
import app.evravik.data.billing.Payments
import app.evravik.data.local.StoneRepository

/**
 * Handles a return from checkout: a cancelled one is forgotten by [payments], otherwise the orders
 * are polled. Afterwards [onCheckoutSeen] is called.
 */
suspend fun runCheckoutReturn(
    checkoutReturn: Pair<String, Boolean>?,
    payments: Payments,
    onCheckoutSeen: () -> Unit,
    repo: StoneRepository,
    context: Context,
) {
    // Null means no checkout return, so onCheckoutSeen is not called.
    if (checkoutReturn == null) return
    val (id, cancelled) = checkoutReturn
    if (cancelled) payments.forget(id) else pollOrders(repo, payments, context)
    // Runs only after forget or pollOrders has finished.
    onCheckoutSeen()
}
