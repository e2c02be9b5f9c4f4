package app.evravik.domain.usecase

import app.evravik.domain.model.AppData
import app.evravik.domain.model.GiftOrder
import app.evravik.domain.model.ServerState

/**
 * The local/server wiring.
 *
 * Stones are adopted locally. On login the server state is overlaid onto the
 * local one, local-only stones matched to server stones by seed. When a stone is
 * uploaded its local history goes up with it.
 */
const val SIMULATED_TOKEN_PREFIX = "simulated-"

/** Lays the local-only parts of a stone over the server's copy of it. */
private fun app.evravik.domain.model.Stone.overlay(local: app.evravik.domain.model.Stone?) = copy(
    // A pending eye is kept only while the server still offers it.
    wornEye = if (local?.eyePending == true &&
        (local.wornEye == null || local.wornEye in eyes)
    ) local.wornEye else wornEye,
    onServer = true,
    eyePending = local?.eyePending == true &&
        (local.wornEye == null || local.wornEye in eyes),
    notes = local?.notes ?: emptyList(),
    events = local?.events ?: emptyList(),
    coveredUntil = local?.coveredUntil,
    lastCheckup = local?.lastCheckup,
)

/**
 * Fold a login into the local state.
 */
fun AppData.mergeServer(view: ServerView, now: Long = System.currentTimeMillis()): AppData {
    // Stones thrown on the pile here stay gone even while the server still
    // lists them.
    val serverStones = view.stones.filterNot { it.id in piledStoneIds }
    // Piled stones are left out of the lookup too, so a local stone with a piled id is dropped
    // below.
    val server = view.copy(stones = serverStones)
    val serverById = server.stones.associateBy { it.id }
    // Server ids already held by local server stones are off-limits as twins from the start, so an
    // earlier local-only stone cannot take one before its own holder is reached later in the list.
    val localServerIds = stones.filter { it.onServer }.map { it.id }.toSet()
    val consumed = mutableSetOf<String>()
    var currentId = currentStoneId
    val merged = stones.mapNotNull { local ->
        if (local.onServer) {
            val remote = serverById[local.id]
            // The server no longer has it: the local copy is dropped.
            if (remote == null) return@mapNotNull null
            consumed += remote.id
            remote.overlay(local)
        } else {
            // The first unclaimed server stone with the same seed is the twin, so two local stones
            // with one seed pair with two different server stones, in list order.
            val twin = server.stones.firstOrNull {
                it.id !in consumed && it.id !in localServerIds && it.seed == local.seed
            }
            if (twin == null) local
            else {
                consumed += twin.id
                // The current stone follows its twin's new id, so the selection survives the
                // merge.
                if (currentId == local.id) currentId = twin.id
                twin.overlay(local)
            }
        }
    } + server.stones.filterNot { it.id in consumed }.map { it.overlay(null) }

    // The server's trial start wins, and the local one is kept only when the server sends none.
    val trialStart = server.trialStartedAt ?: trialStartedAt
    return copy(
        account = account?.copy(
            email = server.email ?: account.email,
            city = server.city ?: "",
            confirmed = server.confirmed,
            cityFromLocation = server.cityFromLocation,
            profileComplete = server.profileComplete,
            googleLinked = server.googleLinked,
        ),
        ownerName = if (server.name.isBlank()) ownerName else server.name,
        trialStartedAt = trialStart,
        unlocked = server.unlocked,
        // At the latest 28 days after the trial started, and never later than now.
        unlockedAt = if (!server.unlocked) null else unlockedAt ?: trialStart?.let { (it + 2_419_200_000L).coerceAtMost(now) } ?: now,
        stones = merged,
        currentStoneId = currentId,
        server = ServerState(server.trialDaysLeft, server.inCustody, now),
        firstStoneUsed = firstStoneUsed || server.firstStoneUsed,
        pendingGifts = server.pendingGifts,
        serverStoneCredits = server.stoneCredits,
        piledStoneIds = piledStoneIds.filter { id -> view.stones.any { it.id == id } },
    ).let { data ->
        // The current one is gone, or there was none yet.
        if (data.currentStoneId == null || data.stones.none { it.id == data.currentStoneId }) {
            // With no stones left this sets the current id to null.
            data.copy(currentStoneId = data.stones.firstOrNull()?.id)
        } else data
    }
}

/**
 * Record that a local stone was uploaded to the server. Its local history is
 * carried over to the server's copy, and a token, if any, is spent.
 */
fun AppData.uploaded(
    localId: String,
    server: app.evravik.domain.model.Stone,
    token: String?,
    credit: Boolean = false,
): AppData {
    // With no local stone, the server copy is adopted with empty notes and events.
    val local = stones.firstOrNull { it.id == localId }
    val history = local?.notes ?: emptyList()
    val events = local?.events.orEmpty()
    val adopted = server.copy(
        notes = history, onServer = true, eyePending = false, events = events,
        coveredUntil = local?.coveredUntil,
        lastCheckup = local?.lastCheckup,
    )
    // Any existing stone with the server id is removed first, so an upload reported twice leaves
    // one copy.
    val replaced = if (local == null) stones.filterNot { it.id == server.id } + adopted
    else stones.filterNot { it.id == server.id }.map { if (it.id == localId) adopted else it }
    // The current stone follows the upload to its server id, and an empty selection also points at
    // it.
    val current = if (currentStoneId == localId || currentStoneId == null) server.id else currentStoneId
    // A server credit paid for this upload.
    return copy(
        stones = replaced,
        currentStoneId = current,
        firstStoneUsed = true,
        serverStoneCredits = if (credit) (serverStoneCredits - 1).coerceAtLeast(0) else serverStoneCredits,
    ).spendToken(token)
}

fun AppData.spendToken(token: String?): AppData {
    // A token not held is a no-op, so spending the same token twice changes nothing the second
    // time.
    if (token == null || token !in stoneTokens) return this
    // A simulated token is not recorded as spent.
    val simulated = token.startsWith(SIMULATED_TOKEN_PREFIX)
    return copy(
        stoneTokens = stoneTokens - token,
        spentStoneTokens = if (simulated) spentStoneTokens else spentStoneTokens + token,
    )
}

/** Removes a token without spending it. */
fun AppData.dropToken(token: String): AppData = copy(stoneTokens = stoneTokens - token)

/** The oldest local stone the server has not taken yet, and its pass. */
fun AppData.nextUpload(): Upload? {
    val next = stones
        .filter { !it.onServer }
        .minByOrNull { it.adoptedAt } ?: return null
    // The free stone is used before any token, and it needs no account.
    if (freeStoneLeft()) return Upload(next, null)
    val a = account
    if (a != null && a.confirmed) {
        if (stoneTokens.isNotEmpty()) return Upload(next, stoneTokens.first())
        // The free one is gone and the tokens ran out: pay with a server credit.
        if (serverStoneCredits > 0) return Upload(next, null, credit = true)
    }
    // Without a confirmed account nothing goes up, even with tokens or credits held.
    return null
}

/**
 * The local stones left over once the free stone, every token and every server
 * credit is spent.
 */
fun AppData.waitingForPurchase(): Set<String> =
    stones
        .filter { !it.onServer }
        .sortedBy { it.adoptedAt }
        .drop((if (freeStoneLeft()) 1 else 0) + stoneTokens.size + serverStoneCredits)
        .map { it.id }
        .toSet()

fun AppData.freeStoneLeft(): Boolean = !firstStoneUsed

/**
 * Record a bought gift. It takes the details of the gift draft, if there is one,
 * and waits until a recipient is filled in.
 */
fun AppData.addGiftPurchase(token: String): AppData {
    // A spent token or one already ordered is ignored, so a repeated purchase report adds no
    // second gift.
    if (token.isBlank() || token in spentStoneTokens) return this
    if (giftOrders.any { it.token == token }) return this
    return copy(
        giftOrders = giftOrders + (giftDraft ?: GiftOrder(token = ""))
            .copy(token = token),
        giftDraft = null,
    )
}

/** Fill the first gift still without a recipient. */
fun AppData.fillGiftOrder(
    email: String,
    recipientName: String?,
    message: String?,
): AppData {
    // Rejected gifts have their email cleared, so they queue here again in their original place.
    val i = giftOrders.indexOfFirst { it.email == null }
    if (i < 0) return this
    val order = giftOrders[i].copy(email = email, recipientName = recipientName, message = message)
    return copy(giftOrders = giftOrders.toMutableList().apply { this[i] = order })
}

/** The first gift that knows where to go, oldest first. */
fun AppData.nextGift(): GiftOrder? = giftOrders.firstOrNull { it.email != null }

/** The gifts still waiting for a recipient, oldest first. */
fun AppData.giftsWithoutRecipient(): List<GiftOrder> = giftOrders.filter { it.email == null }

/** A gift the server delivered has nothing left to promise. */
fun AppData.giftSent(token: String): AppData {
    // A simulated token is never added to the spent ones, and a token already there is not added
    // twice.
    val simulated = token.startsWith(SIMULATED_TOKEN_PREFIX)
    return copy(
        giftOrders = giftOrders.filterNot { it.token == token },
        spentStoneTokens = if (simulated || token in spentStoneTokens) spentStoneTokens
        else spentStoneTokens + token,
    )
}

/** A gift the server would not send keeps the reason and waits for a new recipient. */
fun AppData.giftRejected(token: String, error: String): AppData = copy(
    giftOrders = giftOrders.map {
        // Only the email is cleared. The token stays, so the retry spends the same purchase.
        if (it.token == token) it.copy(email = null, error = error) else it
    },
)

/**
 * Add a stone received as a gift and make it current. The pending gift it came
 * from, if known, is removed.
 */
fun AppData.giftReceived(stone: app.evravik.domain.model.Stone, giftId: String?): AppData =
    copy(
        stones = stones.filterNot { it.id == stone.id } + stone.copy(
            onServer = true,
            notes = emptyList(),
        ),
        currentStoneId = stone.id,
        pendingGifts =
            if (giftId == null) pendingGifts
            else pendingGifts.filterNot { it.id == giftId },
    )

/** The server knows this stone was piled; stop tracking it. */
fun AppData.pileSynced(stoneId: String): AppData =
    copy(piledStoneIds = piledStoneIds - stoneId)

/**
 * Forget the server's state. Local stones stay, but are no longer bound to the
 * server.
 */
fun AppData.forgetServer(): AppData = copy(
    server = null,
    stones = stones.map { it.copy(onServer = false, eyePending = false) },
    firstStoneUsed = false,
    piledStoneIds = emptyList(),
)

/**
 * Start a fresh profile for another account. Tokens, gift orders, the pile and
 * the location consent carry over.
 */
fun AppData.switchAccount(account: app.evravik.domain.model.Account?): AppData = AppData(
    ownerId = java.util.UUID.randomUUID().toString(),
    account = account,
    stoneTokens = stoneTokens,
    spentStoneTokens = spentStoneTokens,
    giftOrders = giftOrders,
    pile = pile,
    locationConsent = locationConsent,
)

/**
 * Logging out also draws a new device id, like any account switch.
 */
fun AppData.loggedOut(): AppData = switchAccount(null)

/** How many stones have not reached the server yet. */
fun AppData.localOnlyStones(): Int = stones.count { !it.onServer }

/** Why a stone cannot be traded right now, or null if it can. */
fun AppData.tradeBlock(stone: app.evravik.domain.model.Stone, now: Long = System.currentTimeMillis()): TradeBlock? = when {
    // Custody is reported before any account problem.
    this.inCustody(now) -> TradeBlock.CUSTODY
    // A missing account and an account without a token both count as no account.
    account?.token == null -> TradeBlock.NO_ACCOUNT
    !account.confirmed -> TradeBlock.NOT_CONFIRMED
    !stone.onServer -> TradeBlock.NOT_ON_SERVER
    else -> null
}

/**
 * Turn the credits into simulated tokens, then add tokens until there are enough
 * for the stones waiting.
 */
fun AppData.topUpSimulated(newToken: () -> String): AppData {
    var out = this
    repeat(stoneCredits) {
        out = out.copy(stoneTokens = out.stoneTokens + newToken())
    }
    // Credits are zeroed once converted, so a second call does not turn them into tokens again.
    out = out.copy(stoneCredits = 0)
    // One token is added per pass until the count reaches tokensNeeded(), with newToken() called
    // again each time.
    while (out.stoneTokens.size < out.tokensNeeded()) {
        out = out.copy(stoneTokens = out.stoneTokens + newToken())
    }
    return out
}

/** A local stone on its way to the server, with the pass that pays for it. */
data class Upload(val stone: app.evravik.domain.model.Stone, val token: String?, val credit: Boolean = false)

/** Why a stone cannot be traded; see [tradeBlock]. */
enum class TradeBlock { CUSTODY, NO_ACCOUNT, NOT_CONFIRMED, NOT_ON_SERVER }
