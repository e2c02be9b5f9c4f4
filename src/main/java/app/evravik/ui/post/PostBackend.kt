package app.evravik.ui.post

import app.evravik.data.remote.Api

/**
 * Transport for Nixses Post. The UI talks to the post service only through this interface.
 */
interface PostBackend {
    /** Is there an active signed-in session? Default false. */
    val signedIn: Boolean get() = false

    /** Live gift-bag status, or null when unauthenticated/unavailable (default). */
    suspend fun bag(): Api.PostBag? = null

    /**
     * Unlock/reveal [code] by redeeming a gift-bag drawing token. Default: throws
     * `ApiException(401)` (unauthenticated).
     */
    suspend fun redeemBag(code: String): Api.PostBag =
        throw Api.ApiException(401, "unauthorized")

    /** Live translations for [lang]. */
    suspend fun parts(lang: String): Api.PostParts

    /** Resolve a message for this anon user. */
    suspend fun view(code: String): Api.PostView

    /** Send a message. */
    suspend fun send(req: Api.PostReq): Api.PostRes

    /** Try the reveal code (default: network error). */
    suspend fun unlock(code: String, guess: String): Api.UnlockRes =
        throw Api.ApiException(0, "network")

    /** The sender's receipt (default: network error). */
    suspend fun status(code: String, senderToken: String): Api.PostStatus? =
        throw Api.ApiException(0, "network")

    /** Report [code]. */
    suspend fun report(code: String)
}
