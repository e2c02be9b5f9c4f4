package app.evravik.domain.usecase

import app.evravik.domain.model.Account
import app.evravik.domain.model.AppData
import app.evravik.domain.model.ChainEntry
import app.evravik.domain.model.DiaryNote
import app.evravik.domain.model.PileStone
import app.evravik.domain.model.Stone
import java.util.UUID

/**
 * Cap on notes per stone; addNote keeps only the newest this many.
 */
const val MAX_NOTES = 500

/**
 * One day in milliseconds: 86,400,000.
 */
const val DAY_MS = 24L * 60 * 60 * 1000
const val TRIAL_DAYS = 28
const val MAX_NOTE_LENGTH = 500

/**
 * Falls back to the first stone when currentStoneId is null or no longer matches; null only with
 * no stones.
 */
fun AppData.currentStone(): Stone? =
    stones.firstOrNull { it.id == currentStoneId } ?: stones.firstOrNull()

/**
 * The smaller of the local and server budgets wins. Example: started 10 days ago gives 18; the
 * server said 20 five days ago, giving 15; result 15.
 */
fun AppData.trialDaysLeft(now: Long = System.currentTimeMillis()): Int {
    val iBudget = trialStartedAt?.let { (TRIAL_DAYS - ((now - it) / DAY_MS).toInt()).coerceAtLeast(0) }
        ?: TRIAL_DAYS
    // Without a server report, the local budget stands alone.
    val sBudget = server?.let {
        // A server timestamp in the future counts as zero days elapsed, never as extra days.
        val elapsed = ((now - it.at).coerceAtLeast(0) / DAY_MS).toInt()
        (it.trialDaysLeft - elapsed).coerceAtLeast(0)
    } ?: iBudget
    return minOf(iBudget, sBudget)
}

/**
 * A purchase overrides everything; the local trial only counts once it has started.
 */
fun AppData.inCustody(now: Long = System.currentTimeMillis()): Boolean =
    !unlocked && (server?.inCustody == true ||
        (trialStartedAt != null && trialDaysLeft(now) == 0))

/** Adopts a new stone, which becomes the current one. */
fun AppData.adopt(owner: String, name: String, seed: Long, now: Long = System.currentTimeMillis(), kind: String = "pebble"): AppData {
    val stone = Stone(
        id = "local-${UUID.randomUUID()}",
        seed = seed,
        0,
        name = name,
        adoptedAt = now,
        chain = listOf(ChainEntry(owner, now)),
        kind = kind
    )
    // Only one trial per owner: a second stone inherits the clock
    // already running, and begins it only if there never was one.
    return copy(
        ownerName = owner,
        trialStartedAt = trialStartedAt ?: now,
        stones = stones + stone,
        currentStoneId = stone.id
    )
}

/**
 * An unknown id is not rejected; currentStone then falls back to the first stone.
 */
fun AppData.select(stoneId: String): AppData = copy(currentStoneId = stoneId)

/** Applies a change to the current stone. */
fun AppData.mapCurrent(f: (Stone) -> Stone): AppData {
    // With no stones there is nothing to change, so the data comes back as it was.
    val id = currentStone()?.id ?: return this
    return copy(stones = stones.map { if (it.id == id) f(it) else it })
}

/** Gives the stone an eye, and puts it on unless told not to. */
fun Stone.withEye(eye: String, wear: Boolean = true): Stone =
    copy(
        eyes = if (eye in eyes) eyes else eyes + eye,
        wornEye = if (wear) eye else wornEye
    )

/** The purchase ends the trial, even if there are days left. You bought it: it is yours. */
fun AppData.unlock(now: Long = System.currentTimeMillis()): AppData =
    if (unlocked) this else copy(unlocked = true, unlockedAt = now)
        .mapCurrent { it.withEye("three", wear = false) }

/**
 * Start plus 28 days, which is 2,419,200,000 ms.
 */
fun AppData.trialEndsAt(): Long? = trialStartedAt?.let { it + TRIAL_DAYS * DAY_MS }

/** Whether to remind about the trial ending: one to three days left, not yet reminded. */
fun AppData.reminderDue(now: Long = System.currentTimeMillis()): Boolean {
    if (unlocked || trialReminderSent || trialStartedAt == null) return false
    val left = trialDaysLeft(now)
    // Zero days left means custody, not a reminder, so it is excluded.
    return left in 1..3
}

/**
 * Buying also puts the eye on.
 */
fun AppData.buyEye(eye: String): AppData = mapCurrent { it.withEye(eye) }

/** Puts on an eye on the current stone; null takes it off. */
fun AppData.wear(eye: String?): AppData = mapCurrent { it.copy(wornEye = eye, eyePending = it.onServer) }

/** The received stone gets you added to its chain and arrives without notes;
 *  the given one leaves. */
fun AppData.completeTrade(givenId: String, received: Stone, now: Long = System.currentTimeMillis()): AppData {
    // A local trade adds you to the chain and leaves the stone off the server.
    val arrived = received.copy(
        chain = received.chain + ChainEntry(ownerName, now),
        notes = emptyList(),
        onServer = false,
        eyePending = false,
        events = emptyList()
    )
    // Removing received.id too keeps a stone you already held from appearing twice.
    return copy(
        // By id, not by seed: there may be two of yours with the same one.
        stones = stones.filterNot { it.id == givenId || it.id == received.id } + arrived,
        currentStoneId = arrived.id
    )
}

/** A trade done through the server: the received stone is on the server and arrives without notes. */
fun AppData.completeServerTrade(givenId: String, received: Stone): AppData {
    // Unlike a local trade, the chain is left as received.
    val arrived = received.copy(
        notes = emptyList(),
        onServer = true,
        eyePending = false,
        events = emptyList()
    )
    return copy(
        stones = stones.filterNot { it.id == givenId || it.id == received.id } + arrived,
        currentStoneId = arrived.id
    )
}

/** How many days this stone has been held with you. */
fun Stone.daysWithOwner(now: Long = System.currentTimeMillis()): Int =
    (((now - (chain.lastOrNull()?.since ?: adoptedAt)) / DAY_MS)).toInt()
fun AppData.addNote(text: String, now: Long = System.currentTimeMillis()): AppData {
    // Trimmed first, then cut to 500 characters; a blank note is ignored.
    val clean = text.trim().take(MAX_NOTE_LENGTH)
    if (clean.isEmpty()) return this
    // Past 500 notes, the oldest are dropped.
    return mapCurrent { it.copy(notes = (it.notes + DiaryNote(now, clean)).takeLast(MAX_NOTES)) }
}

/** The stone as it is handed over: without notes or events. */
fun Stone.forTrade(): Stone = copy(
    notes = emptyList(),
    events = emptyList()
)

/** A trade stone with no id and no chain, for showing before the trade. */
fun Stone.tradePreview(): Stone = forTrade().copy(id = "", chain = emptyList())

/** Email, minimal check: catches typos, not a proof.
 *  Neither commas nor semicolons; the local part is at most 64 characters. */
private val EMAIL_RE = Regex("""^[^@\s,;<>()"\[\]\\]{1,64}@[^@\s,;<>()"\[\]\\]+\.[^@\s,;<>()"\[\]\\]{2,}$""")

/**
 * 254 characters is the overall length cap.
 */
fun validEmail(email: String): Boolean =
    email.length <= 254 && email.matches(EMAIL_RE)

/** A login to the known owner keeps the account and takes the new email and
 *  token; a login to another owner switches accounts. */
fun AppData.loggedIn(account: Account): AppData {
    val known = this.account
    // A missing ownerId on either side counts as another owner.
    return if (known != null && known.ownerId != null && known.ownerId == account.ownerId)
        copy(account = known.copy(
            email = account.email,
            token = account.token,
            // Confirmed if either one was.
            confirmed = account.confirmed || known.confirmed,
            needsLogin = false))
    else switchAccount(account)
}

/** The server refused the token: drop it, and have a known owner log in again. */
fun AppData.tokenRejected(): AppData = withAccount {
    // Without an ownerId there is no one to log in again, so only the token goes.
    if (it.ownerId == null) it.copy(token = null)
    else it.copy(token = null, needsLogin = true)
}

/** Forgets the server and the account's identity, to register anew. */
fun AppData.registerAgain(): AppData =
    forgetServer().withAccount { it.copy(ownerId = null, token = null, confirmed = false, needsLogin = false) }

/**
 * Replaces the account whole, with no merge.
 */
fun AppData.register(name: String, account: Account): AppData =
    copy(ownerName = name, account = account)

/** Changes the account, if there is one. */
fun AppData.withAccount(change: (Account) -> Account): AppData =
    account?.let { copy(account = change(it)) } ?: this
/**
 * Blank, already held or already spent tokens are ignored, so a spent token can't be credited
 * twice.
 */
fun AppData.addStoneToken(token: String): AppData =
    if (token.isBlank() || token in stoneTokens || token in spentStoneTokens) this
    else copy(stoneTokens = stoneTokens + token)

/** A simulated stone token, without a purchase. */
fun AppData.addStoneCredit(): AppData = addStoneToken("simulated-${UUID.randomUUID()}")

/** How many stones still need a token. */
fun AppData.tokensNeeded(): Int {
    // The free stone the server allows needs no token.
    val paid = stones.count { !it.onServer }
    val free = if (freeStoneLeft()) 1 else 0
    // Example: three stones not on the server and the free stone left need two tokens.
    return (paid - free).coerceAtLeast(0)
}

/** Credits held minus those needed; never negative. */
fun AppData.freeStoneCredits(): Int =
    (stoneTokens.size + serverStoneCredits - tokensNeeded()).coerceAtLeast(0)

/** Room for another stone: a spare credit, or the free stone while every stone is on the server. */
fun AppData.canAdopt(): Boolean =
    freeStoneCredits() > 0 || (freeStoneLeft() && stones.all { it.onServer })

/** Adopts only when there is room for another stone. */
fun AppData.adoptWithCredit(owner: String, name: String, seed: Long, now: Long = System.currentTimeMillis(), kind: String = "pebble"): AppData =
    if (canAdopt()) adopt(owner, name, seed, now, kind) else this

/** Moves a stone to the pile; stones on the server are remembered by id. */
fun AppData.toPile(stoneId: String): AppData {
    // An unknown id leaves everything unchanged.
    val s = stones.firstOrNull { it.id == stoneId } ?: return this
    val rest = stones.filterNot { it.id == stoneId }
    return copy(
        stones = rest,
        currentStoneId = if (currentStoneId == stoneId) rest.firstOrNull()?.id else currentStoneId,
        pile = (pile + PileStone(s.seed, s.wornEye, s.name, s.kind)).takeLast(MAX_PILE),
        piledStoneIds = if (s.onServer) piledStoneIds + s.id else piledStoneIds
    )
}

/**
 * The pile keeps the newest 60; older entries are dropped.
 */
const val MAX_PILE = 60
