/*
 * Implements PostBackend by forwarding each call to Api. It calls the token supplier on every
 * request instead of keeping a copy. When the token is null, bag returns null and redeemBag throws
 * a 401 ApiException, while parts, view, report and unlock never send a token.
 */
package app.evravik.ui.post

import app.evravik.data.remote.Api

/** The wire, provided lazily so it always reads the live token. */
class ApiPostBackend(private val token: () -> String?) : PostBackend {

    override suspend fun parts(lang: String) = Api.postParts(lang)

    override suspend fun send(req: Api.PostReq) = Api.createPost(token(), req)

    override suspend fun view(code: String) = Api.post(code)

    override suspend fun report(code: String) {
        Api.reportPost(code)
    }

    override suspend fun bag() = token()?.let { Api.postBag(it) }

    override suspend fun redeemBag(code: String): Api.PostBag {
        val tok = token() ?: throw Api.ApiException(401, "unauthorized")
        return Api.redeemBag(tok, code)
    }

    /**
     * The token is passed as it is here, even when it is null.
     */
    override suspend fun status(code: String, senderToken: String) =
        Api.postStatus(code, senderToken, token())

    override val signedIn: Boolean get() = token() != null

    override suspend fun unlock(code: String, guess: String) = Api.unlockPost(code, guess)
}
