package app.evravik.data.billing

/** Utfallet av ett köp. */
enum class PayResult {
    /** Beviljat direkt på enheten. */
    DONE,
    /** Kassan är öppnad i en flik. */
    STARTED,
    CANCELLED,
    PENDING,
    /** Kontot saknas eller e-posten är ännu inte bekräftad. */
    NOT_CONFIRMED,
    /** Ögonköpet kräver en sten som finns på servern. */
    NOT_ON_SERVER,
    /**
     * Returned when the checkout call fails with error code 0.
     */
    OFFLINE,
    UNAVAILABLE,
    FAILED,
}
