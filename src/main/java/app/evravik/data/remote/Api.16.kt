package app.evravik.data.remote

import kotlinx.serialization.Serializable

object Api {

    /**
     * expectedStoneId may be omitted from JSON; it then decodes as null.
     */
    @Serializable data class TradeOfferReq(
        val stoneId: String,
        val expectedStoneId: String? = null,
    )

    @Serializable data class TradeOffer(val token: String, val expiresAt: Long)

    @Serializable data class TradeAcceptReq(val token: String, val stoneId: String)

}
