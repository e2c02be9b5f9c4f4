package app.evravik.ui

import app.evravik.data.billing.Payments

/** Ask the billing client to refresh once. */
suspend fun refreshPayments(payments: Payments) {
    // Runs once with no retry; any failure goes to the caller.
    payments.refresh()
}
