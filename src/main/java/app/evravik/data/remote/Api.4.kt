package app.evravik.data.remote

import kotlinx.serialization.Serializable

/**
 * Groups the gift request bodies; with kotlinx.serialization, fields that default to null may be
 * absent from decoded input.
 */
object Api {
    /** Request to send a gift to the given email address. */
    @Serializable data class GiftReq(
        val email: String,
        val recipientName: String? = null,
        val message: String? = null,
        val purchaseToken: String,
    )

    /** Request to redeem a gift, identified by `code` or `giftId`, with optional `seed` and `kind`. */
    @Serializable data class GiftRedeemReq(
        val code: String? = null,
        val giftId: String? = null,
        val name: String,
        val seed: Long? = null,
        val kind: String? = null,
    )
}
