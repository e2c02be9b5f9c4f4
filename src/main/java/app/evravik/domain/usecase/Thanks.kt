package app.evravik.domain.usecase

import app.evravik.domain.model.OrderNote

/**
 * Thanks context for the checkout return.
 */
data class Thanks(
    /** The order this context belongs to. */
    val orderId: String,
    /** The order's note, if any. */
    val note: OrderNote?,
    /** Where the sheet is in its lifecycle. */
    val phase: ThanksPhase,
)
