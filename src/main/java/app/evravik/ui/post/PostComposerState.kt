package app.evravik.ui.post

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.evravik.R
import app.evravik.data.billing.PostOrder
import app.evravik.data.remote.Api
import app.evravik.domain.model.SentPost
import app.evravik.domain.usecase.LimitedKinds
import app.evravik.domain.usecase.PostCodes
import app.evravik.domain.usecase.PostDraft
import app.evravik.domain.usecase.PostPlan
import app.evravik.domain.usecase.PostPricing
import app.evravik.domain.usecase.PostProblem
import app.evravik.domain.usecase.PostTier
import app.evravik.domain.usecase.SteinPost
import java.time.LocalDate
import kotlin.random.Random

/**
 * State of the post composer: the rolled parts, the name, the lock, pricing and the send,
 * kept free of Compose UI so the screen only renders it.
 */
@Suppress("LongParameterList")
class PostComposerState(
    start: PostComposeStart,
    private val backend: PostBackend,
    val lang: String,
    initialName: String,
    initialSender: String,
    private val random: Random = Random.Default,
    freeLeft: Boolean = true,
    bag: Int? = null,
    private val onEvent: (PostEvent) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
    /** The current account state, read at each check so it stays true after a sign-in. */
    private val auth: () -> PostAuth = { PostAuth.READY },
) {
    // The reply code goes through PostCodes.normalize once, at construction, and does not change
    // afterwards. A null start.replyTo stays null. This value goes into every request built by
    // buyThis and send.
    val replyTo: String? = start.replyTo?.let(PostCodes::normalize)
    val replyName: String? = start.replyName

    var kind by mutableStateOf(SteinPost.defaultKind(start.kind))
    var eye by mutableStateOf(SteinPost.defaultEye(start.eye))
    var name by mutableStateOf(initialName)
    var sender by mutableStateOf(SteinPost.suggestSender(initialSender))

    // The mode picks the text that draft and lines use: the three dice slots in DICE mode, or the
    // single wish otherwise. load switches it to WISH when the language has wishes but no
    // situation parts.
    var mode by mutableStateOf(PostMode.DICE)
    var parts by mutableStateOf<Api.PostParts?>(null)
    /** Three fixed slots; null until rolled. */
    var dice by mutableStateOf<List<Api.PostPart?>>(listOf(null, null, null))
    var wish by mutableStateOf<Api.PostPart?>(null)

    var loading by mutableStateOf(false)
    // loadError is set only by load and error only by send or the account step, so a failed parts
    // load and a failed send are shown separately.
    var loadError by mutableStateOf<Int?>(null)       // R.string id
    var busy by mutableStateOf(false)
    var error by mutableStateOf<Int?>(null)           // R.string id
    var sent by mutableStateOf<Api.PostRes?>(null)
    // Holds the exact sender value that the server rejected, so the screen can tell whether the
    // user has edited it since.
    var senderRejected by mutableStateOf<String?>(null) // the sender the server rejected

    /** Whether this recipient was written to before; feeds the plan and the order. */
    var seen by mutableStateOf(false)
    // freeLeft and bag feed plan. loadBag overwrites them from the server, a Free send clears
    // freeLeft, and the send error branches set them to false or 0.
    var freeLeft by mutableStateOf(freeLeft)
    var bag by mutableStateOf(bag)
    var offer by mutableStateOf<PostOfferReason?>(null)
    var pay by mutableStateOf<PostOrder?>(null)
    // The redeemer reports the new count through this callback, which updates bag and emits the
    // same Bag event that loadBag emits.
    val redeemer = BagRedeemer(backend) { remaining -> this.bag = remaining; onEvent(PostEvent.Bag(remaining)) }
    /** Set on a successful send: seen, or sent from the bag. */
    var sentSeen by mutableStateOf(false)

    /** The pending account step, if any. */
    var authNeeded by mutableStateOf<PostAuth?>(null)

    /** What the account step resumes when done. */
    var afterAuth by mutableStateOf<PostAfterAuth?>(null)
        // Only requireAuth, authCancelled and authDone change it, so the held act always belongs
        // to the step that was opened.
        private set

    /** Whether the account is not ready yet. */
    val accountMissing get() = auth() != PostAuth.READY

    /** `true` = account ready, go on; `false` = the account step opened and will resume [then]. */
    fun ensureAccount(then: PostAfterAuth): Boolean {
        // auth is read as a function on every call, so a sign-in finished elsewhere is seen here
        // without rebuilding this state.
        val need = auth()
        if (need == PostAuth.READY) return true
        requireAuth(need, then)
        return false
    }

    /** Open the account step for [need] and hold [then]; a stale error is cleared. */
    private fun requireAuth(need: PostAuth, then: PostAfterAuth) {
        error = null
        afterAuth = then
        authNeeded = need
    }

    /** Cancelled: the pending step and the held act are dropped. */
    fun authCancelled() {
        authNeeded = null
        afterAuth = null
    }

    /** Refreshes the bag and resumes the held act; returns the bag product when that was the
     *  held act, null otherwise. */
    suspend fun authDone(): String? {
        // The held act is read and both fields are cleared before resuming. A resumed send or
        // checkout that needs the account again can then open a fresh step without that step being
        // wiped.
        val after = afterAuth
        authNeeded = null
        afterAuth = null
        // The bag and free slot are refreshed first because send and buyThis choose their plan
        // from those values.
        loadBag()
        when (after) {
            PostAfterAuth.Send -> send()
            PostAfterAuth.Pay -> buyThis()
            is PostAfterAuth.Bag -> return after.product
            null -> {}
        }
        return null
    }

    // — the four-digit lock —
    var lockOn by mutableStateOf(false)
    // When lockType is "code", lockSecret is the four digits joined, so [1, 2, 0, 9] becomes
    // "1209". Any other value makes lockWord the secret.
    var lockType by mutableStateOf("code")            // "code", or a word
    var lockDigits by mutableStateOf(listOf(0, 0, 0, 0))
    var lockWord by mutableStateOf("")
    var lockHint by mutableStateOf<Api.PostPart?>(null)
    var localHints by mutableStateOf<List<Api.PostPart>>(emptyList())
    /** Lock hint and type as sent, kept apart from the editable composer state. */
    var sentLockHint by mutableStateOf<String?>(null)
    var sentLockType by mutableStateOf<String?>(null)

    // The lock exists only on the SPECIAL tier. On any other tier lock returns null even with
    // lockOn true, so changing kind drops the lock from the draft.
    val lockAvailable: Boolean get() = PostPricing.tier(kind, parts) == PostTier.SPECIAL

    /** The secret as sent: the digits joined, or the word. */
    val lockSecret: String get() = if (lockType == "code") lockDigits.joinToString("") else lockWord

    // With no hint chosen, the hint id is sent as an empty string.
    val lock: Api.PostLock?
        get() = if (lockOn && lockAvailable) Api.PostLock(lockType, lockSecret, lockHint?.id ?: "") else null
    /** Lock hints from the parts payload, falling back to the local ones. */
    val hints: List<Api.PostPart>
        get() = parts?.lockHints?.takeIf { it.isNotEmpty() } ?: localHints
    /** Last day a limited kind can be sent; null for other kinds. */
    val limitedUntil: LocalDate?
        get() = if (LimitedKinds.isLimited(kind)) LimitedKinds.lastDay(kind, parts) else null

    // Index 0 maps to situation, 1 to reaction and 2 to punchline. Before parts load every pool is
    // empty, and an index above 2 throws.
    private fun pool(i: Int): List<Api.PostPart> =
        parts?.dice?.let { listOf(it.situation, it.reaction, it.punchline)[i] } ?: emptyList()

    /** Load the parts for the open language and the bag; empty dice slots get rolled. */
    suspend fun load() {
        // A call made while a load is running returns at once, so repeated triggers start only one
        // request.
        if (loading) return
        loading = true; loadError = null
        try {
            val p = backend.parts(lang)
            parts = p
            // If any slot is empty, all three are rolled. Slots picked before a reload survive
            // only when none of them is null.
            if (dice.any { it == null }) rollAll()
            loadBag()
            // A language with wishes but no situation parts opens in wish mode.
            if (p.dice.situation.isEmpty() && p.wishes.isNotEmpty()) mode = PostMode.WISH
        } catch (e: Api.ApiException) {
            // Code 0 is treated as no connection; any other code gets the generic message. Other
            // exception types are not caught here, but finally still resets loading.
            loadError = if (e.code == 0) R.string.post_offline else R.string.post_err_other
        } finally { loading = false }
    }

    /** Re-rolls slot [i], preferring a part other than the current one. */
    fun roll(i: Int) {
        // An empty pool leaves the slot unchanged, which is what happens before parts arrive.
        val p = pool(i); if (p.isEmpty()) return
        val current = dice[i]
        // With pool [a, b] and current a, options is [b], so the slot always changes. With pool
        // [a], the filter leaves nothing and ifEmpty falls back to [a].
        val options = p.filter { it.id != current?.id }.ifEmpty { p }
        // A new list is assigned instead of mutating the old one, so the state holder sees a
        // changed value.
        dice = dice.toMutableList().also { it[i] = options.random(random) }
    }

    fun rollAll() { for (i in 0..2) roll(i) }

    /** Picks a valid name from [names] other than the current one. */
    fun rollName(names: List<String>) {
        // Candidates are cleaned before the validity and sameness tests. If none remain, the name
        // stays as it is.
        val fresh = names.map(SteinPost::clean).filter { SteinPost.validName(it) && it != name }
        if (fresh.isNotEmpty()) name = fresh.random(random)
    }

    /** The composer state as a draft. */
    val draft: PostDraft get() = PostDraft(
        kind = kind,
        eye = eye,
        name = name,
        sender = sender,
        type = if (mode == PostMode.DICE) "dice" else "wish",
        dice = dice.map { it?.id },
        wish = wish?.id,
        lock = lock,
    )

    /** Live problems of the draft. */
    val problems: List<PostProblem> get() = draft.problems()

    val tier: PostTier get() = PostPricing.tier(kind, parts)
    val prices: Api.PostPrices get() = PostPricing.prices(parts)
    // The plan decides how send pays: Free, Bag or Pay. It changes with seen, freeLeft and bag.
    val plan: PostPlan get() = PostPricing.plan(kind, seen, freeLeft, bag, parts)
    /** Send stays enabled when Free is exhausted: that tap opens the offer or the checkout. */
    val canSend: Boolean get() = !busy && problems.isEmpty()
    /** The chosen text lines: the dice in slot order, or the wish. */
    val lines: List<String> get() =
        if (mode == PostMode.DICE) dice.mapNotNull { it?.text } else listOfNotNull(wish?.text)

    /** Refreshes the bag and today's free slot; a failed load leaves both as they are. */
    suspend fun loadBag() {
        // Any failure, not only ApiException, returns early, leaving bag and freeLeft unchanged
        // and firing no event.
        val loaded = runCatching { backend.bag() }.getOrNull() ?: return
        bag = loaded.remaining
        // A null freeToday keeps the current freeLeft.
        loaded.freeToday?.let { freeLeft = it }
        onEvent(PostEvent.Bag(loaded.remaining))
    }

    suspend fun redeemBag(raw: String): Boolean = redeemer.redeem(raw)

    /** Opens the checkout for this post at its paid plan, once the account is ready. */
    fun buyThis() {
        // The steps run in this order: build the request, check the account, then check the plan.
        // A draft that cannot form a request stops before any account step opens.
        val req = draft.request(lang, replyTo) ?: return
        // When the account step opens, any visible offer closes, and authDone resumes the checkout
        // later.
        if (!ensureAccount(PostAfterAuth.Pay)) { offer = null; return }
        // The plan is recomputed with bag null, so a remaining bag cannot turn the checkout into a
        // bag send. If the result is not a Pay plan, no checkout opens.
        val p = PostPricing.plan(kind, seen, freeLeft, null, parts) as? PostPlan.Pay ?: return
        offer = null
        // The order carries the request with bag false, because it is paid directly, along with
        // the cleaned name and the seen flag.
        pay = PostOrder(
            productId = p.productId,
            post = req.copy(bag = false),
            seen = seen,
            name = SteinPost.clean(name),
            kind = kind,
            eye = eye,
        )
    }

    /** Sends the post; a paid plan opens the offer or the checkout instead. */
    suspend fun send() {
        val req = draft.request(lang, replyTo) ?: return
        if (!ensureAccount(PostAfterAuth.Send)) return
        // The plan is read once into a local, so the whole send uses one value even though bag and
        // freeLeft change below.
        val plan = plan
        if (plan is PostPlan.Pay) {
            // A Pay plan never reaches the server from here. Either the daily-limit offer shows or
            // buyThis opens the checkout.
            if (PostPricing.needsOffer(plan, kind, parts)) offer = PostOfferReason.DAILY_LIMIT else buyThis()
            return
        }
        // busy makes canSend false for the whole request, so a second tap cannot start a parallel
        // send. finally always resets it.
        busy = true; error = null
        try {
            val res = backend.send(req.copy(bag = plan is PostPlan.Bag))
            // The server's count wins; without it, a Bag plan's left is used, otherwise the
            // current bag. For example, plan Bag(left=2) with no bagRemaining in the response
            // gives bag 2.
            val confirmedBag = res.bagRemaining ?: (plan as? PostPlan.Bag)?.left ?: bag
            bag = confirmedBag
            if (plan is PostPlan.Free) freeLeft = false
            // A bag send counts as seen even when the server reports it unseen.
            sentSeen = res.seen || plan is PostPlan.Bag
            // The hint text is looked up and stored now, so later edits to the lock fields do not
            // change what the sent screen shows.
            sentLockHint = req.lock?.let { l -> hints.find { it.id == l.hint }?.text }
            sentLockType = req.lock?.type
            sent = res
            onEvent(PostEvent.Sent(
                SentPost(
                    code = res.code,
                    senderToken = res.senderToken,
                    name = SteinPost.clean(name),
                    kind = kind,
                    createdAt = now(),
                    eye = eye,
                    url = res.url,
                    seen = sentSeen,
                    locked = req.lock != null,
                ),
                usedFree = plan is PostPlan.Free,
                bagLeft = confirmedBag,
            ))
        } catch (e: Api.ApiException) {
            // Branches are tested in order, so a 402 carrying "bag_empty" is handled as bag_empty.
            // The account errors come first and hold the send so it resumes after the step.
            when {
                e.error == "login_required" || e.code == 401 ->
                    requireAuth(PostAuth.LOGIN, PostAfterAuth.Send).also { onEvent(PostEvent.AuthRequired(PostAuth.LOGIN)) }
                e.error == "confirm_required" || e.error == "email_not_confirmed" ->
                    requireAuth(PostAuth.CONFIRM, PostAfterAuth.Send).also { onEvent(PostEvent.AuthRequired(PostAuth.CONFIRM)) }
                e.error == "profile_incomplete" ->
                    requireAuth(PostAuth.PROFILE, PostAfterAuth.Send).also { onEvent(PostEvent.AuthRequired(PostAuth.PROFILE)) }
                e.error == "daily_limit" -> {
                    // Free is marked used and the daily-limit offer opens instead of an error
                    // message.
                    freeLeft = false; onEvent(PostEvent.DailyLimit); offer = PostOfferReason.DAILY_LIMIT
                }
                e.error == "bag_empty" -> {
                    // The bag is set to zero locally and reported, then the payment offer opens.
                    bag = 0; onEvent(PostEvent.Bag(0)); offer = PostOfferReason.PAYMENT
                }
                e.code == 402 || e.error == "payment_required" ->
                    offer = PostOfferReason.PAYMENT
                e.error == "invalid_sender" -> {
                    // The rejected value is recorded next to the message.
                    error = R.string.post_err_sender; senderRejected = sender
                }
                e.error == "invalid_name" -> error = R.string.post_err_name
                e.error == "kind_unavailable" -> error = R.string.post_err_unavailable
                e.error.startsWith("invalid_lock") || e.error == "lock_not_allowed" ->
                    error = R.string.post_err_lock
                // A 429 reaches this branch only when its error string matched none of the named
                // cases above.
                e.code == 429 -> error = R.string.post_err_limit
                e.code == 0 -> error = R.string.post_offline
                else -> error = R.string.post_err_other
            }
        } finally { busy = false }
    }

}
