package app.evravik.data.remote

import kotlinx.serialization.Serializable

object Api {

    @Serializable data class CheckoutRes(val orderId: String, val url: String)
    @Serializable private data class Error(val error: String)

    /**
     * recipientName and redeemedAt default to null, so JSON without those fields still decodes.
     */
    @Serializable
    data class Gift(
        val id: String,
        val email: String,
        val recipientName: String? = null,
        val status: String,
        val createdAt: Long,
        val expiresAt: Long,
        val redeemedAt: Long? = null,
    )

}
