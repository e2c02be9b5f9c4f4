/*
 * Finds at most one gift code in pasted text by running three patterns (a link, three dashed or
 * spaced groups, and a bare 12-char token) and passing every hit through normalize. Only canonical
 * 12-char codes from ALPHABET are collected. A set merges the same code matched by several
 * patterns, such as a link also caught as dashed text. pretty turns a normalized code back into
 * three dash-joined groups of four.
 */
package app.evravik.domain.usecase

/**
 * Gift-code detection that works in several copied shapes: a gift link
 * ("…/gift?c=KGQ4-V78H-P47A"), a dashed or spaced code ("KGQ4-V78H-P47A",
 * "KGQ4 V78H P47A") and a bare 12-char code.
 *
 * Rules for the bare-code patterns:
 *  - anchored on a non-alphanumeric gap on both sides, so a longer token
 *    never yields a false code from inside itself;
 *  - capture exactly 12 chars, never 13;
 *  - the plain form needs letters AND digits; pure words or pure numbers
 *    are not taken as codes.
 */
object GiftCodes {

    /** Code alphabet: no 0/O/1/I/L. */
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /** Largest text the detector will scan; longer text yields no code. */
    const val MAX_TEXT = 4000

    /**
     * The lookarounds also exclude a dash, so a fourth dashed group never lets three of them be
     * cut out of a longer token.
     */
    private val DASHED =
        Regex("(?<![A-Za-z0-9-])([A-Za-z0-9]{4})[- ]([A-Za-z0-9]{4})[- ]([A-Za-z0-9]{4})(?![A-Za-z0-9-])")
    /**
     * PLAIN is uppercase-only, so a lowercase bare code is not found, while mixed case still works
     * in links and dashed forms.
     */
    private val PLAIN = Regex("(?<![A-Za-z0-9])([A-Z0-9]{12})(?![A-Za-z0-9])")

    /**
     * 12 to 14 chars lets a code carry up to two dashes; normalize strips them and rejects
     * anything that is not 12 long afterwards.
     */
    private val LINK = Regex("gift\\?c=([A-Za-z0-9-]{12,14})(?![A-Za-z0-9])")

    /** Canonical form (12 chars) or null. Separator-tolerant and
     *  case-insensitive; every char must be in [ALPHABET]. */
    fun normalize(raw: String?): String? {
        // isLetterOrDigit also keeps non-ASCII letters and digits; they survive the filter but
        // fail the ALPHABET check below.
        val code = raw?.uppercase()?.filter { it.isLetterOrDigit() } ?: return null
        if (code.length != 12) return null
        if (code.any { it !in ALPHABET }) return null
        return code
    }

    /** Display form: "KGQ4-V78H-P47A". */
    fun pretty(code: String): String = code.chunked(4).joinToString("-")

    /** The code carried by this text, or null — when the text carries NO code
     *  or MORE THAN ONE distinct code. It never chooses between two codes. */
    fun find(text: CharSequence?): String? {
        if (text == null || text.length > MAX_TEXT || text.isBlank()) return null
        val codes = LinkedHashSet<String>()

        LINK.findAll(text).forEach { m -> normalize(m.groupValues[1])?.let(codes::add) }
        DASHED.findAll(text).forEach { m ->
            normalize(m.groupValues.drop(1).joinToString(""))?.let(codes::add)
        }
        PLAIN.findAll(text).forEach { m ->
            val token = m.value
            // For example "ABCDEFGHJKMN" has no digit and is skipped, while "KGQ4V78HP47A" goes on
            // to normalize.
            if (token.any { it.isDigit() } && token.any { it.isLetter() }) {
                normalize(token)?.let(codes::add)
            }
        }

        // Exactly one = confident. Zero = nothing to do; two or more = ambiguous.
        return codes.singleOrNull()
    }
}
