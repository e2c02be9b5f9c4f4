/*
 * Production GiftBackend that sends each call straight to the matching Api function and returns
 * its result unchanged. It adds no caching, retries or error handling, so any exception from Api
 * reaches the caller.
 */
package app.evravik.ui.gift

import app.evravik.data.remote.Api

/** Live backend — forwards to Api. */
object ApiGiftBackend : GiftBackend {
    override suspend fun preview(code: String): Api.GiftPreview = Api.giftPreview(code)
    override suspend fun register(req: Api.RegisterReq): Api.RegisterRes = Api.register(req)
    /**
     * Returns Unit, so any value Api.login produces is dropped.
     */
    override suspend fun login(email: String, language: String) {
        Api.login(email, language)
    }
    /**
     * Maps to Api.verifyLogin and yields the same RegisterRes type as register.
     */
    override suspend fun verify(email: String, code: String): Api.RegisterRes = Api.verifyLogin(email, code)
    override suspend fun redeem(token: String, req: Api.GiftRedeemReq): Api.StoneDto =
        Api.redeemGift(token, req)
}
