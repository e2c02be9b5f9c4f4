/*
 * Holds a post draft and decides whether it can be sent. problems() gathers every issue that
 * blocks sending, and request() calls it first and returns null unless the list is empty. Each
 * field that request() dereferences or sends is guarded by a check in problems(). effectiveLock
 * drops any lock when the kind is not paid, and both methods read the lock only through it.
 */
package app.evravik.domain.usecase

import app.evravik.data.remote.Api

/**
 *CZ Návrh příspěvku. Zpráva je buď tři kostky, nebo přání.
 *
 *EN A post draft. The message is either three dice or a wish.
 */
data class PostDraft(
    val kind: String,            // SteinPost.freeKinds, nebo placený druh
    val eye: String,             // SteinPost.EYES
    val name: String,
    val sender: String,
    /**CZ "dice" nebo "wish".
     *EN "dice" or "wish". */
    val type: String,
    /**CZ Tři hodnoty; prázdná brání odeslání.
     *EN Three values; an empty one blocks the send. */
    val dice: List<String?> = listOf(null, null, null),
    val wish: String? = null,
    val lock: Api.PostLock? = null
) {
    /**CZ Zámek platí jen u placeného druhu.
     *EN The lock applies only to a paid kind. */
    val effectiveLock: Api.PostLock? get() = lock.takeIf { paidKind }

    /**CZ Všechno, co brání odeslání.
     *EN Everything blocking the send. */
    fun problems(): List<PostProblem> = buildList {
        // A kind passes only if it is free or paid; anything else, including an empty string, is a
        // KIND problem.
        if (kind !in SteinPost.freeKinds && !SteinPost.isPaidKind(kind)) add(PostProblem.KIND)
        if (eye !in SteinPost.EYES) add(PostProblem.EYE)
        if (!SteinPost.validName(name)) add(PostProblem.NAME)
        if (!SteinPost.validSender(sender)) add(PostProblem.SENDER)
        if (type == "dice") {
            // Dice need exactly three non-blank entries. A type other than "dice" or "wish" is
            // also reported as MESSAGE.
            if (dice.size != 3 || dice.any { it.isNullOrBlank() }) add(PostProblem.MESSAGE)
        } else if (type != "wish" || wish.isNullOrBlank()) add(PostProblem.MESSAGE)

        effectiveLock?.let { l ->
            if (l.hint.isBlank()) add(PostProblem.LOCK)
            else {
                // Any lock type other than code or word counts as unsolvable.
                val solvable = when (l.type) {
                    PostLockRules.TYPE_CODE -> PostLockRules.validCode(l.secret)
                    PostLockRules.TYPE_WORD -> PostLockRules.validWord(l.secret)
                    else -> false
                }
                if (!solvable) add(PostProblem.LOCK)
            }
        }
    }

    val paidKind: Boolean get() = SteinPost.isPaidKind(kind)

    /**CZ Z návrhu poslaný dotaz, nebo null, dokud něco brání odeslání.
     *   Heslo typu "word" se posílá očištěné.
     *EN The request built out of the draft, or null while something blocks
     *   the send. A "word" secret is sent cleaned. */
    fun request(lang: String, replyTo: String? = null): Api.PostReq? {
        // This empty-problems check is what keeps the !! dereferences below from throwing, since
        // problems() already rejected null or blank dice and wish.
        if (problems().isNotEmpty()) return null
        val msg = if (type == "dice")
            Api.PostMessage("dice", dice.map { it!! })
        else Api.PostMessage("wish", listOf(wish!!))
        // A sender that cleans to empty is sent as null. Only a word secret is cleaned; a code
        // secret goes as typed.
        return Api.PostReq(
            kind, eye, SteinPost.clean(name),
            SteinPost.clean(sender).ifEmpty { null },
            lang, msg,
            replyTo = replyTo?.let(PostCodes::normalize),
            lock = effectiveLock?.let { l ->
                if (l.type == PostLockRules.TYPE_WORD) l.copy(secret = SteinPost.clean(l.secret)) else l
            }
        )
    }
}
