/*
 * Checks a lock secret before sending. A word must clean to letters, spaces and combining marks,
 * with 3 to 20 letters. A code must be exactly four ASCII digits. digits() keeps only the digits
 * and stops at four, so "12-34-5" gives "1234".
 */
package app.evravik.domain.usecase

import app.evravik.data.remote.Api
import java.util.Locale

/**
 * CZ Pravidla zámku příspěvku: kontrola kódu a slova před odesláním.
 * EN Rules for a post lock: checks the code and the word before sending.
 */
object PostLockRules {
    const val TYPE_WORD = "word"
    const val TYPE_CODE = "code"

    /**
     * The bounds count letters only, so "a b c" has three letters and passes even though it is
     * five characters long.
     */
    const val WORD_MIN = 3
    const val WORD_MAX = 20

    /** CZ Tajné slovo: písmena, mezery a kombinující znaky, 3 až 20 písmen. */
    fun validWord(raw: String): Boolean {
        // Checks run on the cleaned word, the same form request() sends.
        val word = SteinPost.clean(raw)
        val letters = word.count { it.isLetter() }
        return word.all { it.isLetter() || it == ' ' || Character.getType(it) == Character.NON_SPACING_MARK.toInt() || Character.getType(it) == Character.COMBINING_SPACING_MARK.toInt() }
            && letters in WORD_MIN until (WORD_MAX + 1)
            && SteinPost.validText(word, 30)
    }

    /** CZ Čtyřmístný číselný kód. */
    fun validCode(s: String) = s.length == 4 && s.all { it in '0'..'9' }

    /** CZ Z napsaného textu vybere číslice, nejvýše čtyři. */
    fun digits(raw: String) = buildString { for (c in raw) if (c in '0'..'9') append(c) }.take(4)

    /** CZ Náhradní nápovědy s klíči post_lock_hint.<jazyk>.<pořadí>. */
    fun fallbackHints(lang: String, texts: List<String>) = texts.mapIndexed { i, text ->
        Api.PostPart("post_lock_hint.%s.%04d".format(Locale.ROOT, lang, i + 1), text)
    }
}
