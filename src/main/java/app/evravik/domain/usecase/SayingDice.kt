package app.evravik.domain.usecase

import app.evravik.data.remote.ContentItem
import app.evravik.data.remote.ContentPools
import kotlin.random.Random

/**
 * Rolls the three dice that build a saying, one pool per die.
 */
object SayingDice {

    /** Content pools, one per die. */
    val POOLS = listOf("dice_situation", "dice_reaction", "dice_punchline")

    /** Roll one pool's entry, passing [previous] on to the pick. */
    fun roll(
        items: List<ContentItem>,
        previous: String?,
        random: Random = Random.Default,
    ): String? = ContentPools.pick(items, random, previous)

    /** Roll every pool at once, each with its own previous face. */
    fun rollAll(
        pools: List<List<ContentItem>>,
        previous: List<String?>,
        random: Random = Random.Default,
    ): List<String?> =
        pools.mapIndexed { i, items -> roll(items, previous.getOrNull(i), random) }

    /** Assemble a saying from the faces, each trimmed, joined by spaces. */
    fun line(parts: List<String>): String =
        parts.joinToString(" ") { it.trim() }

    /** Does any face carry a star? */
    fun hasStar(parts: List<String>): Boolean =
        parts.any { it.contains('*') }
}
