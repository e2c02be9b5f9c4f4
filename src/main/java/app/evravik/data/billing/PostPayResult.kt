package app.evravik.data.billing

/** Result of one postcard payment: the payment [result] plus the order details, if any. */
data class PostPayResult(
    val result: PayResult,
    val orderId: String? = null,
    val postCode: String? = null,
    /** Token of the sender, or null. */
    val senderToken: String? = null,
)
