package app.evravik.data.remote

import kotlinx.serialization.Serializable

object Api {

    /**
     * When decoding, a missing amount, currency, paidAt or label takes the default shown here.
     */
    @Serializable
    data class Order(
        val id: String,
        val productId: String,
        val status: String,
        val amount: Int = 0,
        val currency: String = "eur",
        val paidAt: Long? = null,
        val label: String? = null,
    )

    /**
     * Last known position with its presence stones.
     */
    @Serializable
    data class Position(
        val lat: Double,
        val lon: Double,
        val stones: List<PresenceStone>,
    )

}
