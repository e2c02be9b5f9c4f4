/*
 * Holds the lookup and validation rules for sending a post stone. Kind and eye choices fall back
 * to defaults when unknown. webUrl builds the send page address from the language slug table.
 * validText is the shared clean-then-check rule that validName, validSender and suggestSender all
 * go through. The kind lists are read from StoneKind again on every access.
 *
 * Folds a claimed or sent post into AppData: the account step runs first, any non-blank owner name
 * overrides after it, and postClaimed finishes by receiving the stone as a gift.
 */
package app.evravik.domain.usecase

import app.evravik.data.remote.Api
import app.evravik.domain.model.Account
import app.evravik.domain.model.AppData
import app.evravik.domain.model.Stone
import app.evravik.domain.stone.StoneKind

/**
 * Rules for the stone post: kind and eye catalog, the web address,
 * and validation of the name and sender lines.
 */
object SteinPost {
    /** Longest name for a post stone. */
    const val NAME_MAX = 20

    /** Longest sender line. */
    const val SENDER_MAX = 16

    const val TYPE_WISH = "wish"

    const val TYPE_DICE = "dice"

    /** Ids of the special kinds. */
    val SPECIAL_KINDS: List<String>
        get() = StoneKind.specials.map { it.id }

    /** Ids of every kind in the catalog. */
    val freeKinds: List<String>
        get() = StoneKind.catalog.map { it.id }

    /** Special kinds are the paid ones. */
    fun isPaidKind(kind: String): Boolean = kind in SPECIAL_KINDS

    /** Keeps [current] when it is a known kind, otherwise falls back
     *  to the pebble. */
    fun defaultKind(current: String?): String =
        if (current != null && current in freeKinds) current else StoneKind.PEBBLE.id

    /** Eyes a post stone may carry. */
    val EYES = listOf("single", "wobbly", "sleepy", "three")
    /**
     * Null or unknown eyes fall back to "single", the first entry of EYES.
     */
    fun defaultEye(current: String?): String =
        if (current != null && current in EYES) current else "single"

    /** Per-language path segment of the send page; unknown or missing
     *  languages fall back to English. */
    val webSlugs = mapOf(
        "de" to "schicken",
        "en" to "send",
        "es" to "enviar",
        "fr" to "envoyer",
        "it" to "invia",
        "pt" to "enviar",
        "pl" to "wyslij",
        "tr" to "gonder",
        "ja" to "send",
    )

    fun webUrl(lang: String?, kind: String? = null, replyTo: String? = null): String {
        // A language with no slug, such as "nl", or null uses "en", so getValue below always finds
        // its key.
        val tag = if (lang != null && lang in webSlugs) lang else "en"
        // listOfNotNull drops absent parameters, so kind always comes before replyTo, and the
        // query is empty when both are null.
        val params = listOfNotNull(
            kind?.let { "kind=$it" },
            replyTo?.let { "replyTo=$it" },
        )
        val query = if (params.isEmpty()) "" else "?${params.joinToString("&")}"
        // Example: lang "de" and kind "x" give the path /de/schicken/ followed by ?kind=x, so the
        // trailing slash comes before the query.
        return "https://stones.example/$tag/${webSlugs.getValue(tag)}/$query"
    }

    /** Trim + collapse inner whitespace to single ASCII spaces. */
    fun clean(s: String): String = s.replace(Regex("\\s+"), " ").trim()

    /** Allowed characters: letters or digits, ASCII space, hyphen,
     *  apostrophe, period, and combining marks (non-spacing or
     *  spacing). */
    private fun allowed(c: Char): Boolean {
        // isLetterOrDigit also accepts non-ASCII letters such as ü; tabs and newlines never reach
        // this check because clean has already turned them into spaces.
        if (c.isLetterOrDigit() || c == ' ' || c == '-' || c == '\'' || c == '.') return true
        // Combining marks are accepted because isLetterOrDigit rejects them, and decomposed
        // accents would otherwise fail.
        val type = Character.getType(c)
        return type == Character.NON_SPACING_MARK.toInt() ||
            type == Character.COMBINING_SPACING_MARK.toInt()
    }

    /** Domain shape like `name.de`. */
    private val DOMAIN = Regex("[\\p{L}\\p{N}]\\.\\p{L}{2,}")

    /** Shared text rule: clean, non-empty, at most [max] code points,
     *  only allowed characters, no URL shape, at least one letter or
     *  digit. */
    fun validText(raw: String, max: Int): Boolean {
        // Cleaning first means the length and character checks see the collapsed text, not the raw
        // input.
        val v = clean(raw)
        // Counting code points makes a character outside the basic plane count once rather than
        // twice; a 21-letter name fails the limit of 20.
        if (v.isEmpty() || v.codePointCount(0, v.length) > max) return false
        if (!v.all(::allowed)) return false
        // "ab.de" matches DOMAIN (a letter or digit, a dot, two letters) and any "www" fails
        // whatever its case, while "Dr. Who" passes because a space follows the dot.
        if (DOMAIN.containsMatchIn(v) || v.contains("www", ignoreCase = true)) return false
        // A string of only hyphens, periods or apostrophes fails here.
        return v.any { it.isLetterOrDigit() } // no symbol-only strings
    }

    /** Name: 1–20 allowed characters. */
    fun validName(raw: String): Boolean = validText(raw, NAME_MAX)

    /** The sender line is optional: empty is valid, anything else
     *  follows the text rule (1–16). */
    fun validSender(raw: String): Boolean = clean(raw).isEmpty() || validText(raw, SENDER_MAX)

    /** A default for the sender line from the stored account name,
     *  cut to the sender limit — empty when the name does not validate. */
    fun suggestSender(ownerName: String?): String {
        // Null becomes empty, which then fails validText and yields an empty suggestion.
        var v = clean(ownerName ?: "")
        if (v.codePointCount(0, v.length) > SENDER_MAX) {
            // Cutting by code points never splits a pair, and trim removes any space left at the
            // cut; a 20-letter name keeps its first 16.
            v = v.substring(0, v.offsetByCodePoints(0, SENDER_MAX)).trim()
        }
        // A single disallowed character or URL shape drops the whole suggestion instead of
        // removing only that character.
        return if (validText(v, SENDER_MAX)) v else ""
    }
}

/** Apply a claimed post: with an [account], log in when it is the same
 *  owner, otherwise switch to it; a non-blank [ownerName] replaces the
 *  stored one; then the [stone] is received as a gift. */
fun AppData.postClaimed(account: Account?, ownerName: String, stone: Stone): AppData {
    var data = this
    if (account != null) {
        // A null ownerId never counts as the same owner, so two accounts that both lack ids go
        // through switchAccount.
        data = if (this.account?.ownerId != null && this.account?.ownerId == account.ownerId) {
            loggedIn(account) // same owner: plain login
        } else {
            switchAccount(account)
        }
    }
    // Applied after the account step so the switch cannot replace it; the name is trimmed, and a
    // blank name keeps the stored one.
    if (ownerName.isNotBlank()) data = data.copy(ownerName = ownerName.trim())
    // Runs last so the gift lands in the account state chosen above.
    return data.giftReceived(stone, null)
}

/** Account first for a sender: log in when it is the same owner,
 *  otherwise switch to it while keeping the sent posts; a non-blank
 *  [ownerName] replaces the stored one. */
fun AppData.postSenderReady(account: Account, ownerName: String): AppData {
    var data = if (this.account?.ownerId != null && this.account?.ownerId == account.ownerId) {
        loggedIn(account)
    } else {
        // sentPosts is the receiver's list, put back over whatever switchAccount produced.
        switchAccount(account).copy(sentPosts = sentPosts) // sent posts survive the switch
    }
    if (ownerName.isNotBlank()) data = data.copy(ownerName = ownerName.trim())
    return data
}

/** A preview stone built from a post view; the remaining fields keep
 *  their defaults. */
fun Api.PostView.previewStone(): Stone = Stone(
    id = "post-$code", seed = seed, serial = 0, name = name,
    adoptedAt = createdAt, eyes = listOf(eye), wornEye = eye,
    kind = kind,
)
