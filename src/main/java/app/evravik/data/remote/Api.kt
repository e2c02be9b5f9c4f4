package app.evravik.data.remote

import java.net.URLEncoder

import app.evravik.BuildConfig
import app.evravik.domain.model.ChainEntry
import app.evravik.domain.model.PendingGift
import app.evravik.domain.model.Stone
import app.evravik.domain.usecase.ServerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Each method maps to one route. The token is null only on routes that need no session: register,
 * googleAuth, stats, info, login and verifyLogin; withdraw goes with or without one.
 */
object Api {
    /**
     * Unknown response fields are skipped rather than failing decoding. Default-valued request
     * fields, such as the nulls in AdoptReq, are still written out.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Only an https base address is used. */
    val enabled: Boolean get() = BuildConfig.API_BASE_URL.startsWith("https://")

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
    suspend fun wear(token: String, stoneId: String, eye: String?): StoneDto =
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
    suspend fun withdraw(token: String?, body: WithdrawalReq): WithdrawalRes =
        call("POST", "/v1/withdrawals", token, body, WithdrawalReq.serializer(), WithdrawalRes.serializer())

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

    // ── Trades by code ──────────────────────────────────────────────────────
    /** Offer [stoneId] under a six-digit code, with the id of an uploaded sealed parcel if any. */
    suspend fun codeOffer(token: String, stoneId: String, parcelId: String?): CodeOffer =
        call("POST", "/v1/trades/code", token, CodeOfferReq(stoneId, parcelId), CodeOfferReq.serializer(), CodeOffer.serializer())

    /** What the offer behind [code] gives. */
    suspend fun codePreview(token: String, code: String): TradePreview =
        call("GET", "/v1/trades/code/${enc(code)}", token, null, null, TradePreview.serializer())

    /** Take the offer behind [code] in exchange for [stoneId]. */
    suspend fun codeAccept(token: String, code: String, stoneId: String): CodeAccepted =
        call("POST", "/v1/trades/code/${enc(code)}/accept", token, CodeAcceptReq(stoneId),
            CodeAcceptReq.serializer(), CodeAccepted.serializer())

    // ── Friends and invites ─────────────────────────────────────────────────
    /** The friends, the requests waiting for an answer and this year's rewards. */
    suspend fun friends(token: String): Friends =
        call("GET", "/v1/friends", token, null, null, Friends.serializer())

    /**
     * Ask [who] (a name, an account id or an e-mail) to be a friend. Refusals come back in the
     * result, not as an error: 409 already friends, 404 no such account (an e-mail then gets an
     * invite code), 429 too many requests.
     */
    suspend fun addFriend(token: String, who: String, language: String? = null): AddFriendRes =
        call("POST", "/v1/friends", token, AddFriendReq(who, language), AddFriendReq.serializer(), AddFriendRes.serializer())

    /** Answer a friend request. */
    suspend fun answerFriend(token: String, requestId: String, accept: Boolean) {
        call<AnswerFriendReq, Unit>("POST", "/v1/friends/requests/${enc(requestId)}", token,
            AnswerFriendReq(accept), AnswerFriendReq.serializer(), null)
    }

    /** End a friendship. */
    suspend fun removeFriend(token: String, friendId: String) {
        call<Nothing?, Unit>("DELETE", "/v1/friends/${enc(friendId)}", token, null, null, null)
    }

    /** Mint an invite code. */
    suspend fun createInvite(token: String): Invite =
        call("POST", "/v1/invites", token, null, null, Invite.serializer())

    // ── Trades with friends ─────────────────────────────────────────────────
    /** Offers friends made to us. */
    suspend fun remoteIncoming(token: String): List<RemoteOffer> =
        call("GET", "/v1/remote/incoming", token, null, null, ListSerializer(RemoteOffer.serializer()))

    /** Offers we made to friends. */
    suspend fun remoteOutgoing(token: String): List<RemoteOffer> =
        call("GET", "/v1/remote/outgoing", token, null, null, ListSerializer(RemoteOffer.serializer()))

    /** Offer [stoneId] to friend [toId], for [wantedStoneId] or any stone when null. */
    suspend fun createRemoteOffer(
        token: String, toId: String, stoneId: String, wantedStoneId: String?, payload: String?,
        parcelId: String? = null, keyBox: String? = null,
    ): RemoteOffer =
        call("POST", "/v1/remote", token, RemoteOfferReq(toId, stoneId, wantedStoneId, payload, parcelId, keyBox),
            RemoteOfferReq.serializer(), RemoteOffer.serializer())

    /** Take a friend's offer, giving [stoneId] and optionally a sealed parcel back. */
    suspend fun acceptRemoteOffer(token: String, offerId: String, stoneId: String, parcelId: String?, keyBox: String?): StoneDto =
        call("POST", "/v1/remote/${enc(offerId)}/accept", token, RemoteAcceptReq(stoneId, parcelId, keyBox),
            RemoteAcceptReq.serializer(), StoneDto.serializer())

    /** Ask the friend who made the offer to keep it open for us. */
    suspend fun requestRemoteOffer(token: String, offerId: String) {
        call<Nothing?, Unit>("POST", "/v1/remote/${enc(offerId)}/request", token, null, null, null)
    }

    /** Withdraw our own offer. */
    suspend fun cancelRemoteOffer(token: String, offerId: String) {
        call<Nothing?, Unit>("DELETE", "/v1/remote/${enc(offerId)}", token, null, null, null)
    }

    // ── Auth ────────────────────────────────────────────────────────────────
    /** Request a sign-in code for the given e-mail. */
    suspend fun login(email: String, language: String) {
        // Only sends the request; the code is checked later by verifyLogin.
        call<LoginReq, Unit>("POST", "/v1/login", null, LoginReq(email, language), LoginReq.serializer(), null)
    }

    /** Verify the sign-in code. */
    suspend fun verifyLogin(email: String, code: String): RegisterRes =
        call("POST", "/v1/login/verify", null, VerifyReq(email, code), VerifyReq.serializer(), RegisterRes.serializer())

    // ── Master: the keeper's special stones ────────────────────────────────
    /** The special stones this keeper has made, and the kinds still to be made. */
    suspend fun masterSpecials(token: String): SpecialOverview =
        call("GET", "/v1/master/specials", token, null, null, SpecialOverview.serializer())

    /** Make a special stone of [CreateSpecialReq.kind], with an optional message. */
    suspend fun masterCreate(token: String, req: CreateSpecialReq): SpecialRef =
        call("POST", "/v1/master/specials", token, req, CreateSpecialReq.serializer(), SpecialRef.serializer())

    /** Set the message a special stone keeps for its finder. */
    suspend fun masterSetSecret(token: String, stoneId: String, message: String) {
        call<SecretMessageReq, Unit>("PUT", "/v1/master/stones/${enc(stoneId)}/secret", token,
            SecretMessageReq(message), SecretMessageReq.serializer(), null)
    }

    /** Set the puzzle that locks a special stone's message. */
    suspend fun masterSetPuzzle(token: String, stoneId: String, puzzle: Puzzle) {
        call<Puzzle, Unit>("PUT", "/v1/master/stones/${enc(stoneId)}/puzzle", token, puzzle, Puzzle.serializer(), null)
    }

    // ── Stone post ──────────────────────────────────────────────────────────
    /** The dice parts, wishes, lock hints, kinds and prices for [lang]; the server's own language without one. */
    suspend fun postParts(lang: String?): PostParts =
        call("GET", "/v1/posts/parts" + (lang?.let { "?lang=${enc(it)}" } ?: ""), null, null, null, PostParts.serializer())

    /** Send a post; a free post goes without a session. */
    suspend fun createPost(token: String?, req: PostReq): PostRes =
        call("POST", "/v1/posts", token, req, PostReq.serializer(), PostRes.serializer())

    /** One post as its recipient sees it. */
    suspend fun post(code: String): PostView =
        call("GET", "/v1/posts/${enc(code)}", null, null, null, PostView.serializer())

    /** Report a post. */
    suspend fun reportPost(code: String) {
        call<Nothing?, Unit>("POST", "/v1/posts/${enc(code)}/report", null, null, null, null)
    }

    /** The owner's post bag and today's free post. */
    suspend fun postBag(token: String): PostBag =
        call("GET", "/v1/posts/bag", token, null, null, PostBag.serializer())

    /** Redeem a bag code into the owner's bag. */
    suspend fun redeemBag(token: String, code: String): PostBag =
        call("POST", "/v1/posts/bag/redeem", token, BagRedeemReq(code), BagRedeemReq.serializer(), PostBag.serializer())

    /** The sender's receipt for a post: opened, kept, unlocked. */
    suspend fun postStatus(code: String, senderToken: String, token: String?): PostStatus =
        call("POST", "/v1/posts/${enc(code)}/status", token, PostStatusReq(senderToken),
            PostStatusReq.serializer(), PostStatus.serializer())

    /** Try a guess on a locked post. */
    suspend fun unlockPost(code: String, guess: String): UnlockRes =
        call("POST", "/v1/posts/${enc(code)}/unlock", null, UnlockReq(guess), UnlockReq.serializer(), UnlockRes.serializer())

    /** The body of a failed call decoded as [s], or null when it has none of that shape. */
    fun <T> errorBody(e: ApiException, s: KSerializer<T>): T? =
        e.body?.let { runCatching { json.decodeFromString(s, it) }.getOrNull() }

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
    class ApiException(val code: Int, val error: String, val body: String? = null) : Exception("$code $error")

    @kotlinx.serialization.Serializable
    data class CheckoutGift(
        val email: String,
        val recipientName: String? = null,
        val message: String? = null
    )

    /**
     * Only productId is required; optional fields missing from input decode as null through their
     * defaults.
     */
    @kotlinx.serialization.Serializable
    data class CheckoutReq(
        val productId: String,
        val stoneId: String? = null,
        val gift: CheckoutGift? = null,
        val kind: String? = null,
        val waiverAt: Long? = null
    )
    @Serializable data class CheckoutRes(val orderId: String, val url: String)
    @Serializable internal data class Error(val error: String)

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
    /** Request to send a gift to the given email address. */
    @Serializable data class GiftReq(
        val email: String,
        val recipientName: String? = null,
        val message: String? = null,
        val purchaseToken: String,
    )

    /** Request to redeem a gift, identified by `code` or `giftId`, with optional `seed` and `kind`. */
    @Serializable data class GiftRedeemReq(
        val code: String? = null,
        val giftId: String? = null,
        val name: String,
        val seed: Long? = null,
        val kind: String? = null,
    )
    // ---- Requests ----
    @Serializable data class GoogleAuthReq(val idToken: String, val language: String? = null)

    // ---- Responses ----
    @Serializable data class GoogleAuthRes(
        val ownerId: String,
        val token: String,
        val confirmed: Boolean = true,
        val profileComplete: Boolean = true,
    )
    /**
     * Defaults let decoding succeed when any of these fields is absent.
     */
    @Serializable
    data class Info(
        val founderWindowOpen: Boolean = false,
        val googleSignIn: Boolean = false,
        val googleClientId: String? = null,
    )

    @Serializable
    data class Journey(val points: List<JourneyPoint>, val countries: List<String>, val km: Int)
    @Serializable
    data class MapCell(val lat: Double, val lon: Double, val stones: Int)

    /**
     * Under default Json settings a null language is left out of the encoded request.
     */
    @Serializable
    data class LoginReq(val email: String, val language: String? = null)

    @Serializable
    data class JourneyPoint(val lat: Double, val lon: Double, val country: String? = null, val at: Long)
    /**
     * Fields with defaults may be absent from the JSON. A missing trialDaysLeft reads as 28 and a
     * missing profileComplete as true.
     */
    @Serializable
    data class Me(
        val ownerId: String,
        val name: String,
        val email: String? = null,
        val confirmed: Boolean,
        val city: String? = null,
        val language: String? = null,
        val trialStartedAt: Long? = null,
        val trialDaysLeft: Int = 28,
        val unlocked: Boolean = false,
        val inCustody: Boolean = false,
        val stones: List<StoneDto> = emptyList(),
        val firstStoneUsed: Boolean = false,
        val cityFromLocation: Boolean = false,
        val pendingGifts: List<PendingGift> = emptyList(),
        val stoneCredits: Int = 0,
        val profileComplete: Boolean = true,
        val googleLinked: Boolean = false
    ) {
        fun toView() = ServerView(
            name = name,
            email = email,
            confirmed = confirmed,
            city = city,
            trialStartedAt = trialStartedAt,
            trialDaysLeft = trialDaysLeft,
            unlocked = unlocked,
            inCustody = inCustody,
            stones = stones.map { it.toStone() },
            firstStoneUsed = firstStoneUsed,
            cityFromLocation = cityFromLocation,
            pendingGifts = pendingGifts,
            stoneCredits = stoneCredits,
            profileComplete = profileComplete,
            googleLinked = googleLinked
        )
    }
    /**
     * Decoding requires name, serial, seed and km; a missing kind becomes "pebble".
     */
    @Serializable
    data class NearbyStone(val name: String, val serial: Int, val wornEye: String? = null,
                           val seed: Long, val km: Int, val kind: String = "pebble")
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
    @Serializable
    data class ProfileReq(
        val birthDate: String,
        val consent: Boolean
    )

    /**
     * Fields with defaults may be absent from input; a missing kind decodes as "pebble".
     */
    @Serializable
    data class PresenceStone(
        val id: String,
        val name: String,
        val serial: Int,
        val wornEye: String? = null,
        val seed: Long,
        val kind: String = "pebble"
    )
    // ---- Purchases ----
    @Serializable data class PurchaseReq(val productId: String, val purchaseToken: String, val stoneId: String? = null)

    // ---- Stone Radar ----
    @Serializable data class Radar(
        val city: String, val keepers: Int, val stones: Int,
        val sample: List<RadarStone>, val nearby: List<NearbyStone> = emptyList(),
    )
    // ---------------- Auth ----------------

    @Serializable
    data class RegisterReq(
        val name: String,
        val email: String,
        val birthDate: String,
        val language: String,
        val consent: Boolean,
    )

    // ---------------- Game snapshot ----------------

    @Serializable
    data class RadarStone(
        val name: String,
        val serial: Int,
        val wornEye: String? = null,
        val seed: Long,
        val kind: String = "pebble",
    )
    // ── Post parts (the stone post's kinds and prices) ──────────────────────
    /** Kinds per tier, limited kinds with their last day, and prices; missing parts fall back in PostPricing. */
    @Serializable data class PostParts(
        val kinds: PostKinds? = null,
        val limitedKinds: List<LimitedKind>? = null,
        val prices: PostPrices? = null,
        /** The dice pools, the wishes and the lock hints a post is written from. */
        val dice: PostDice = PostDice(),
        val wishes: List<PostPart> = emptyList(),
        val lockHints: List<PostPart>? = null,
    )
    @Serializable data class PostKinds(
        val free: List<String>? = null,
        val rare: List<String>? = null,
        val special: List<String>? = null,
    )
    /** A limited kind's last day (yyyy-MM-dd) or its exclusive end in epoch millis. */
    @Serializable data class LimitedKind(val kind: String, val lastDay: String? = null, val untilMillis: Long? = null)
    /** Prices in euro cents; [bag10] and [bag30] are the bags of 10 and 30 posts. */
    @Serializable data class PostPrices(val rare: Int = 99, val special: Int = 199, val seen: Int = 49,
                                        val bag10: Int = 799, val bag30: Int = 1999)

    @Serializable data class RegisterRes(val ownerId: String, val token: String, val confirmed: Boolean)

    /**
     * Decoding uses rank 1 when the payload omits the field.
     */
    @Serializable data class Stats(val stones: Int, val keepers: Int, val rank: Int = 1)
    // DTOs (transport shapes, distinct from domain models)
    @Serializable data class StoneDto(
        val id: String,
        val seed: Long,
        val serial: Int,
        val name: String,
        val adoptedAt: Long,
        val eyes: List<String> = emptyList(),
        val wornEye: String? = null,
        val chain: List<ChainEntry> = emptyList(),
        val founder: Boolean = false,
        /** Defaults to "pebble" when omitted. */
        val kind: String = "pebble",
        /** Sent with a redeemed gift: its message and the sender's parcel id. */
        val giftMessage: String? = null,
        val parcelId: String? = null,
        /** The stone's secret state, if it has one. */
        val secret: String? = null,
    ) {
        /**
         * Every converted stone gets no notes and onServer = true for the two fields the DTO
         * lacks.
         */
        fun toStone() = Stone(id, seed, serial, name, adoptedAt, eyes, wornEye, chain, founder, emptyList(), true, kind = kind, secret = secret)
    }
    /**
     * expectedStoneId may be omitted from JSON; it then decodes as null.
     */
    @Serializable data class TradeOfferReq(
        val stoneId: String,
        val expectedStoneId: String? = null,
    )

    @Serializable data class TradeOffer(val token: String, val expiresAt: Long)

    @Serializable data class TradeAcceptReq(val token: String, val stoneId: String)
    /**
     * Both fields default to null, so either can be sent alone.
     */
    @Serializable
    data class UpdateMe(val language: String? = null, val city: String? = null)
    @Serializable data class TradeStatus(val status: String, val received: StoneDto? = null)

    @Serializable data class VerifyReq(val email: String, val code: String)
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
    /**
     * Property names are the JSON keys; renaming one breaks decoding.
     */
    @Serializable data class WithdrawalRes(
        val id: String,
        val receivedAt: Long,
        val email: String,
    )

    @Serializable data class WorldMap(
        val cells: List<MapCell>,
        val total: Int,
    )
    // ---- Trades by code, friends, invites and trades with friends ----
    @Serializable data class CodeOfferReq(val stoneId: String, val parcelId: String? = null)
    @Serializable data class CodeOffer(val token: String, val code: String, val expiresAt: Long)
    @Serializable data class CodeAcceptReq(val stoneId: String)
    /** [parcel] is the id of the sealed parcel that comes with the stone, if any. */
    @Serializable data class CodeAccepted(val stone: StoneDto, val parcel: String? = null)
    @Serializable data class TradePreview(
        val name: String, val serial: Int, val seed: Long, val eyes: List<String> = emptyList(),
        val wornEye: String? = null, val kind: String = "pebble", val from: String, val parcel: Boolean = false,
    )
    @Serializable data class Friend(val id: String, val name: String, val pubkey: String? = null, val stones: List<StoneDto> = emptyList())
    @Serializable data class FriendRequest(val id: String, val fromName: String)
    @Serializable data class Friends(
        val friends: List<Friend> = emptyList(), val incoming: List<FriendRequest> = emptyList(), val rewardsThisYear: Int = 0,
    )
    @Serializable data class AddFriendReq(val who: String, val language: String? = null)
    @Serializable data class AddFriendRes(val ok: Boolean = true, val code: Int = 200, val inviteCode: String? = null)
    @Serializable data class AnswerFriendReq(val accept: Boolean)
    @Serializable data class Invite(val code: String, val expiresAt: Long = 0)
    @Serializable data class RemoteOfferReq(
        val toId: String, val stoneId: String, val wantedStoneId: String? = null, val payload: String? = null,
        val parcelId: String? = null, val keyBox: String? = null,
    )
    @Serializable data class RemoteAcceptReq(val stoneId: String, val parcelId: String? = null, val keyBox: String? = null)
    /** An offer between friends; [keyBox] holds the parcel's key sealed for the receiver. */
    @Serializable data class RemoteOffer(
        val id: String, val fromId: String, val fromName: String, val toName: String, val stone: StoneDto,
        val wantedStoneId: String? = null, val payload: String? = null, val parcelId: String? = null,
        val keyBox: String? = null, val expiresAt: Long, val status: String = "open",
    ) {
        val parcel: Boolean get() = parcelId != null
    }

    // ── Secrets, gift preview, handover ─────────────────────────────────────
    /** The secret of stone [stoneId], its hints in [lang] when given. */
    suspend fun secret(token: String, stoneId: String, lang: String?): Secret =
        call("GET", "/v1/stones/${enc(stoneId)}/secret" + (lang?.let { "?lang=${enc(it)}" } ?: ""),
            token, null, null, Secret.serializer())

    /** Try [answer] on the secret of stone [stoneId]. */
    suspend fun solveSecret(token: String, stoneId: String, answer: String): SolveRes =
        call("POST", "/v1/stones/${enc(stoneId)}/secret/solve", token, SolveReq(answer),
            SolveReq.serializer(), SolveRes.serializer())

    /** Ask for the next secret of stone [stoneId]; the answer says where to write for it. */
    suspend fun puzzleRequest(token: String, stoneId: String): PuzzleRequest =
        call<Nothing?, PuzzleRequest>("POST", "/v1/stones/${enc(stoneId)}/secret/request", token, null, null,
            PuzzleRequest.serializer())

    /** What gift [code] holds, before it is redeemed; needs no session. */
    suspend fun giftPreview(code: String): GiftPreview =
        call("GET", "/v1/gifts/${enc(code)}/preview", null, null, null, GiftPreview.serializer())

    /** Hand a stone over to someone by e-mail. */
    suspend fun handover(token: String, req: HandoverReq) {
        call<HandoverReq, Unit>("POST", "/v1/handovers", token, req, HandoverReq.serializer(), null)
    }

    /** One hint of a secret, shown from [day] on. */
    @Serializable data class SecretHint(val day: Int, val text: String)

    /**
     * A stone's secret: [state] "open" until solved; [answer] "word" or a four-digit code; [next]
     * says whether the next secret is "ready" or "requested".
     */
    @Serializable
    data class Secret(
        val state: String,
        val arrivedAt: Long,
        val day: Int = 1,
        val answer: String = "code",
        val hints: List<SecretHint> = emptyList(),
        val nextHintAt: Long? = null,
        val lockedUntil: Long? = null,
        val solvedAt: Long? = null,
        val message: String? = null,
        val next: String? = null,
    )
    @Serializable data class SolveReq(val answer: String)
    /** A wrong answer may lock further tries until [lockedUntil]. */
    @Serializable data class SolveRes(val solved: Boolean, val lockedUntil: Long? = null)
    /** Where and under which subject to write for the next secret. */
    @Serializable data class PuzzleRequest(val mailTo: String, val subject: String)

    /** A gift code's preview: [status] "redeemed" once taken; a [handover] brings an existing stone. */
    @Serializable
    data class GiftPreview(
        val status: String,
        val fromName: String,
        val stoneName: String? = null,
        val kind: String? = null,
        val handover: Boolean = false,
        val hasMessage: Boolean = false,
        val carries: Boolean = false,
    )
    /** [parcelRef] names the uploaded, encrypted parcel that goes with the stone, if any. */
    @Serializable
    data class HandoverReq(
        val stoneId: String,
        val email: String,
        val name: String? = null,
        val message: String? = null,
        val parcelRef: String? = null,
    )

    // ── Master types ────────────────────────────────────────────────────────
    @Serializable data class CreateSpecialReq(val kind: String, val message: String? = null)
    @Serializable data class SecretMessageReq(val message: String)

    /**
     * What locks a special stone's message: [answer] is "word" or "code" (digits), [solution] the
     * word or the digits, [hints] shown one by one to the finder.
     */
    @Serializable data class Puzzle(
        val answer: String,
        val solution: String,
        val hints: List<String> = emptyList(),
    )

    /** One special stone a keeper made: [code] hands it to its first owner. */
    @Serializable data class SpecialRef(
        val stoneId: String,
        val kind: String,
        val code: String,
        val message: String? = null,
        val puzzle: Puzzle? = null,
    )

    /** The keeper's specials, and how many of each kind may still be made. */
    @Serializable data class SpecialOverview(
        val specials: List<SpecialRef> = emptyList(),
        val left: Map<String, Int> = emptyMap(),
    )

    // ── Stone post types ────────────────────────────────────────────────────
    /** One text of the parts payload; [id] is what a post sends, [text] what is shown. */
    @Serializable data class PostPart(val id: String, val text: String)
    /** The three dice pools. */
    @Serializable data class PostDice(
        val situation: List<PostPart> = emptyList(),
        val reaction: List<PostPart> = emptyList(),
        val punchline: List<PostPart> = emptyList(),
    )
    /** A lock: [type] "code" or "word", the [secret], and the id of the chosen [hint]. */
    @Serializable data class PostLock(val type: String, val secret: String, val hint: String)
    /** The message: [type] "dice" with three part ids, or "wish" with one. */
    @Serializable data class PostMessage(val type: String, val parts: List<String>)
    @Serializable data class PostReq(
        val kind: String,
        val eye: String,
        val name: String,
        val sender: String?,
        val lang: String,
        val message: PostMessage,
        val replyTo: String? = null,
        val lock: PostLock? = null,
        /** Paid out of the owner's bag. */
        val bag: Boolean = false,
    )
    @Serializable data class PostRes(
        val code: String,
        val senderToken: String? = null,
        val url: String? = null,
        val seen: Boolean = false,
        val bagRemaining: Int? = null,
    )
    /** A post as its recipient sees it; [lines] stay empty while it is locked. */
    @Serializable data class PostView(
        val code: String,
        val seed: Long,
        val name: String,
        val kind: String = "pebble",
        val eye: String = "single",
        val sender: String? = null,
        val lines: List<String> = emptyList(),
        val createdAt: Long = 0L,
        val claimed: Boolean = false,
        val locked: Boolean = false,
        val lockType: String? = null,
        val hintText: String? = null,
        val unlockedAt: Long? = null,
        val deletedByOwner: Boolean = false,
    )
    /** Bags left, and whether today's free post is still there (null: not told). */
    @Serializable data class PostBag(val remaining: Int, val freeToday: Boolean? = null)
    @Serializable data class BagRedeemReq(val code: String)
    @Serializable data class PostStatusReq(val senderToken: String)
    /** When the recipient opened, kept and unlocked the post; null for what has not happened. */
    @Serializable data class PostStatus(
        val openedMillis: Long? = null,
        val claimedMillis: Long? = null,
        val unlockedMillis: Long? = null,
    )
    @Serializable data class UnlockReq(val guess: String)
    @Serializable data class UnlockRes(val lines: List<String>, val unlockedAt: Long? = null)
    /** A refused guess: attempts left, and seconds until the next try. */
    @Serializable data class UnlockError(val attemptsLeft: Int? = null, val retryAfter: Int? = null)
}
