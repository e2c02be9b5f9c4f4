package app.evravik.data.remote

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Each method maps to one route. The token is null only on routes that need no session: register,
 * googleAuth, stats, info, login and verifyLogin.
 */
object Api {
    /**
     * Unknown response fields are skipped rather than failing decoding. Default-valued request
     * fields, such as the nulls in AdoptReq, are still written out.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * The base address is a constant, so this always evaluates to true.
     */
    val enabled: Boolean get() = "https://stones.example/api".startsWith("https://")

    // ── Auth & account ──────────────────────────────────────────────────────
    /** Register a new account. */
    suspend fun register(req: RegisterReq): RegisterRes =
        call("POST", "/v1/owners", null, req, RegisterReq.serializer(), RegisterRes.serializer())

    /** Get the owner for the stored token. */
    suspend fun me(token: String): Me =
        call("GET", "/v1/me", token, null, null, Me.serializer())

    /** Edit the account. */
    suspend fun updateMe(token: String, req: UpdateMe): Me =
        call("PUT", "/v1/me", token, req, UpdateMe.serializer(), Me.serializer())

    /** Re-send the confirmation. */
    suspend fun resend(token: String) {
        // The type arguments are spelled out because a null body and null serializers give nothing
        // to infer them from.
        call<Nothing?, Unit>("POST", "/v1/confirm/resend", token, null, null, null)
    }

    /** Delete the account. */
    suspend fun deleteMe(token: String) {
        // The account route uses the same no-body, no-result form as resend.
        call<Nothing?, Unit>("DELETE", "/v1/me", token, null, null, null)
    }

    // ── Radar ───────────────────────────────────────────────────────────────
    /** Current radar. */
    suspend fun radar(token: String): Radar =
        call("GET", "/v1/radar", token, null, null, Radar.serializer())

    /** Report your own position. */
    suspend fun position(token: String, req: Position) {
        // A body goes out, but no output serializer is given, so nothing is decoded.
        call<Position, Unit>("PUT", "/v1/position", token, req, Position.serializer(), null)
    }

    // ── World ───────────────────────────────────────────────────────────────
    /** The world map. */
    suspend fun map(token: String): WorldMap =
        call("GET", "/v1/map", token, null, null, WorldMap.serializer())

    /** A stone's journey. */
    suspend fun journey(token: String, stoneId: String): Journey =
        call("GET", "/v1/stones/${enc(stoneId)}/journey", token, null, null, Journey.serializer())

    // ── Stones ──────────────────────────────────────────────────────────────
    /** Record a completed purchase. */
    suspend fun purchase(token: String, req: PurchaseReq): Me =
        call("POST", "/v1/purchases", token, req, PurchaseReq.serializer(), Me.serializer())

    /**
     * Adopt a stone. The seed, purchase token and kind may be omitted.
     */
    suspend fun adopt(token: String, req: AdoptReq): StoneDto =
        call("POST", "/v1/stones", token, req, AdoptReq.serializer(), StoneDto.serializer())

    /** Change the worn eye of one stone. */
    suspend fun wear(token: String, stoneId: String, eye: String): StoneDto =
        call("PUT", "/v1/stones/${enc(stoneId)}/eye", token, WearReq(eye), WearReq.serializer(), StoneDto.serializer())

    /** Delete one stone, not the account. */
    suspend fun deleteStone(token: String, stoneId: String) {
        // The id is encoded so it stays one path segment.
        call<Nothing?, Unit>("DELETE", "/v1/stones/${enc(stoneId)}", token, null, null, null)
    }

    // ── Identity / payment / orders ──────────────────────────────────────────
    /** Exchange a Google sign-in for a session. */
    suspend fun googleAuth(req: GoogleAuthReq): GoogleAuthRes =
        call("POST", "/v1/auth/google", null, req, GoogleAuthReq.serializer(), GoogleAuthRes.serializer())

    /** Set the profile. */
    suspend fun setProfile(token: String, req: ProfileReq): Me =
        call("PUT", "/v1/me/profile", token, req, ProfileReq.serializer(), Me.serializer())

    /** Start a checkout for a shop order. */
    suspend fun checkout(token: String, req: CheckoutReq): CheckoutRes =
        call("POST", "/v1/checkout", token, req, CheckoutReq.serializer(), CheckoutRes.serializer())

    /** One order by id. */
    suspend fun order(token: String, id: String): Order =
        call("GET", "/v1/orders/${enc(id)}", token, null, null, Order.serializer())

    /** The owner's orders. */
    suspend fun orders(token: String): List<Order> =
        call("GET", "/v1/orders", token, null, null, ListSerializer(Order.serializer()))

    /** Request a withdrawal. */
    suspend fun withdraw(token: String, req: WithdrawalReq): WithdrawalRes =
        call("POST", "/v1/withdrawals", token, req, WithdrawalReq.serializer(), WithdrawalRes.serializer())

    /** Public statistics. */
    suspend fun stats(): Stats =
        call("GET", "/v1/stats", null, null, null, Stats.serializer())

    /** Public info. */
    suspend fun info(): Info =
        call("GET", "/v1/info", null, null, null, Info.serializer())

    /** Request a gift voucher. */
    suspend fun gift(token: String, req: GiftReq): Gift =
        call("POST", "/v1/gifts", token, req, GiftReq.serializer(), Gift.serializer())

    /** The owner's gift vouchers. */
    suspend fun gifts(token: String): List<Gift> =
        call("GET", "/v1/gifts", token, null, null, ListSerializer(Gift.serializer()))

    /** Redeem a gift voucher for a stone. */
    suspend fun redeemGift(token: String, req: GiftRedeemReq): StoneDto =
        call("POST", "/v1/gifts/redeem", token, req, GiftRedeemReq.serializer(), StoneDto.serializer())

    /** Cancel a trade offer. */
    suspend fun tradeCancel(token: String, offer: String) {
        // The offer id goes into the path encoded, as the stone ids do.
        call<Nothing?, Unit>("DELETE", "/v1/trades/${enc(offer)}", token, null, null, null)
    }

    // ── Trades ──────────────────────────────────────────────────────────────
    /** Offer [stoneId] for trade, optionally asking for [expectedStoneId] in return. */
    suspend fun tradeOffer(token: String, stoneId: String, expectedStoneId: String? = null): TradeOffer =
        call("POST", "/v1/trades", token, TradeOfferReq(stoneId, expectedStoneId),
            TradeOfferReq.serializer(), TradeOffer.serializer())

    /** Accept a trade offer with [stoneId]. */
    suspend fun tradeAccept(token: String, offer: String, stoneId: String): StoneDto =
        call("POST", "/v1/trades/accept", token, TradeAcceptReq(offer, stoneId),
            TradeAcceptReq.serializer(), StoneDto.serializer())

    /** Status of a trade offer. */
    suspend fun tradeStatus(token: String, offer: String): TradeStatus =
        call("GET", "/v1/trades/${enc(offer)}", token, null, null, TradeStatus.serializer())

    // ── Auth ────────────────────────────────────────────────────────────────
    /** Request a sign-in code for the given e-mail. */
    suspend fun login(email: String, language: String) {
        // Only sends the request; the code is checked later by verifyLogin.
        call<LoginReq, Unit>("POST", "/v1/login", null, LoginReq(email, language), LoginReq.serializer(), null)
    }

    /** Verify the sign-in code. */
    suspend fun verifyLogin(email: String, code: String): RegisterRes =
        call("POST", "/v1/login/verify", null, VerifyReq(email, code), VerifyReq.serializer(), RegisterRes.serializer())

    /**
     * Escapes reserved characters, so "a/b" becomes "a%2Fb" and cannot add a path segment.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Runs on Dispatchers.IO so the network work does not block the calling thread, such as the
     * main thread. A null body goes with a null inS.
     */
    private suspend fun <I, O> call(
        method: String, path: String, token: String?,
        body: I?, inS: KSerializer<I>?, outS: KSerializer<O>?,
    ): O = withContext(Dispatchers.IO) { sendRequest(method, path, token, body, inS, outS) }

    /**
     * Optional fields default to null and are sent as null, because encodeDefaults is on.
     */
    @kotlinx.serialization.Serializable data class AdoptReq(
        val name: String, val seed: Long? = null, val purchaseToken: String? = null,
        val kind: String? = null,
    )
    /**
     * The message joins both values, so ApiException(404, "not_found") reads "404 not_found".
     */
    class ApiException(val code: Int, val error: String) : Exception("$code $error")

}
