/*
 * Reduces links, pasted text and typed input to one uppercase 8-character code over the
 * unambiguous alphabet, or null, and builds the canonical link back from a code.
 */
package app.evravik.domain.usecase

/**
 * Competition-post codes (pure logic). A post is reached through a `/s/<code>` or
 * `/#post=<code>` link; every entry point normalises here so the lookup always sees one
 * canonical form — uppercase, exactly 8 chars from [ALPHABET].
 *
 * The alphabet leaves out ambiguous chars — no 0/O, 1/I/L — so a code read from a card types right.
 */
object PostCodes {

    /** The 31-char code alphabet — uppercase letters minus I/L/O, digits minus 0/1. */
    const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    const val LENGTH = 8

    /** Normalise [raw] to a canonical code, or `null` when it can't be one. */
    fun normalize(raw: String?): String? {
        // Trimming, uppercasing and dropping every non-alphanumeric char turns "abcd-efgh" into
        // "ABCDEFGH"; any 0, 1, I, L or O then rejects the whole code instead of being mapped to
        // another char.
        val s = raw?.trim()?.uppercase()?.filter { it.isLetterOrDigit() } ?: return null
        return s.takeIf { it.length == LENGTH && it.all { c -> c in ALPHABET } }
    }

    const val HOST = "stones.example"
    private val LINK = Regex("""^https?://(?:www\.)?stones\.example/s/([A-Za-z0-9]{$LENGTH})/?(?:[?#].*)?$""")
    /**
     * The post parameter may follow other &-separated fragment parameters, and the lookahead
     * rejects a longer alphanumeric run, so a nine-char value is not cut down to eight.
     */
    private val FRAGMENT = Regex("""^https?://(?:www\.)?stones\.example/[^#]*#(?:.*&)?post=([A-Za-z0-9]{$LENGTH})(?![A-Za-z0-9])""")

    /** `https://stones.example/s/<code>` (or the `/#post=` form) → code. */
    fun fromLink(link: String?): String? {
        val safe = link?.trim() ?: return null
        if (safe.length > 300) return null
        val captured = LINK.find(safe)?.groupValues?.get(1)
            ?: FRAGMENT.find(safe)?.groupValues?.get(1)
        // Regex captures may be lowercase or contain ambiguous chars, so they still pass through
        // normalize; when neither pattern matches, the result is null.
        return normalize(captured)
    }

    /**
     * Free-form input (a pasted message or a one-line field): prefer the first embedded post link,
     * and fall back to the whole text (without dashes and spaces) as a bare 8-character code.
     * Nothing found → null.
     */
    fun find(text: String?): String? {
        val body = text?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2000 } ?: return null
        // The first URL that yields a valid code wins; URLs that fail to parse are skipped. A full
        // stop, comma or closing bracket right after a link ends the sentence, not the link.
        Regex("""https?://\S+""").findAll(body).mapNotNull { fromLink(it.value.trimEnd('.', ',', ')', ']')) }.firstOrNull()?.let { return it }
        // Only dashes and spaces are removed before the length check, so "ABCD EFGH" qualifies,
        // while text containing tabs or dots stays too long and gives null.
        val compact = body.replace("-", "").replace(" ", "")
        return if (compact.length == LENGTH) normalize(compact) else null
    }

    /** The canonical link for a [code]. */
    fun link(code: String): String = "https://$HOST/s/$code"
}
