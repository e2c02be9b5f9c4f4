package app.evravik.data.remote

import kotlinx.serialization.Serializable

// Request models of the remote API.
object Api {

    /**
     * Only name and email are required; null defaults are omitted unless encodeDefaults is set.
     */
    @Serializable
    data class WithdrawalReq(
        val name: String,
        val email: String,
        val orderId: String? = null,
        val note: String? = null,
        val language: String? = null
    )

    @Serializable
    data class WearReq(
        val eye: String? = null
    )
}
