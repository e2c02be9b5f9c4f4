package app.evravik.data.remote

object Api {

    @kotlinx.serialization.Serializable
    data class CheckoutGift(
        val email: String,
        val recipientName: String? = null,
        val message: String? = null
    )

    /**
     * Only productId is required; optional fields missing from input decode as null through their
     * defaults.
     */
    @kotlinx.serialization.Serializable
    data class CheckoutReq(
        val productId: String,
        val stoneId: String? = null,
        val gift: CheckoutGift? = null,
        val kind: String? = null,
        val waiverAt: Long? = null
    )
}
