package app.evravik.data.remote

import kotlinx.serialization.Serializable

object Api {

    /**
     * Both fields default to null, so either can be sent alone.
     */
    @Serializable
    data class UpdateMe(val language: String? = null, val city: String? = null)
    @Serializable data class TradeStatus(val status: String, val received: StoneDto? = null)

    @Serializable data class VerifyReq(val email: String, val code: String)
}
