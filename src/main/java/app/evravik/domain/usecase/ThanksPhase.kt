package app.evravik.domain.usecase

/** Where the Thanks sheet is in its lifecycle. */
enum class ThanksPhase {
    /** The return is being confirmed. */
    CONFIRMING,

    /** Paid. */
    PAID,

    /** Final state without payment. */
    FAILED,

    /** Left without a final result. */
    LATER,
}
