package app.evravik.domain.usecase

import kotlin.random.Random

/**
 * What the stone answers in the chat: mostly it listens, now and then it says one of its sayings,
 * and seldom something rare. The same line never comes twice in a row.
 */
object StoneVoice {

    /** The bare hesitation among the listening lines: the stone keeps silent. */
    const val SILENCE = "…"

    /**
     * Picks the reply: 5 of 100 rolls take a [rare] line, 30 a saying, the rest a [listening] one.
     * A line equal to [last] is left out unless the pool has no other.
     */
    fun reply(
        listening: Array<String>,
        sayings: Array<String>,
        rare: Array<String>,
        last: String?,
        random: Random = Random.Default,
    ): String {
        val roll = random.nextInt(100)
        val pool = when {
            roll < 5 && rare.isNotEmpty() -> rare
            roll < 35 && sayings.isNotEmpty() -> sayings
            else -> listening
        }
        val choices = pool.filter { it != last }.ifEmpty { pool.toList() }
        return choices[random.nextInt(choices.size)]
    }

    /** Whether [text] is the stone's silence rather than words. */
    fun isSilence(text: String): Boolean = text.trim() == SILENCE
}
