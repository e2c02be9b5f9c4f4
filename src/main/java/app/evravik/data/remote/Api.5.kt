package app.evravik.data.remote

import kotlinx.serialization.Serializable

/**
 * Wire models for sign-in; a response missing confirmed or profileComplete decodes them as true.
 */
object Api {

    // ---- Requests ----
    @Serializable data class GoogleAuthReq(val idToken: String, val language: String? = null)

    // ---- Responses ----
    @Serializable data class GoogleAuthRes(
        val ownerId: String,
        val token: String,
        val confirmed: Boolean = true,
        val profileComplete: Boolean = true,
    )

}
