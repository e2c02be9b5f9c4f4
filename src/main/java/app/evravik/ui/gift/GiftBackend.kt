/*
 * Suspend contract for the gift flow. It covers previewing a code, registering, sending a login by
 * email and language, verifying an emailed code into a RegisterRes, and redeeming with a token
 * into a StoneDto.
 */
package app.evravik.ui.gift

import app.evravik.data.remote.Api

/**
 * The slice of [Api] the first-gift flow touches. [ApiGiftBackend] delegates to the live
 * singleton.
 */
interface GiftBackend {
    suspend fun preview(code: String): Api.GiftPreview
    suspend fun register(req: Api.RegisterReq): Api.RegisterRes
    suspend fun login(email: String, language: String)
    suspend fun verify(email: String, code: String): Api.RegisterRes
    suspend fun redeem(token: String, req: Api.GiftRedeemReq): Api.StoneDto
}
