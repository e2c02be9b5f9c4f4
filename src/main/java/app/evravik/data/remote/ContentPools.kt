/*
 * Decodes a content pack from JSON, takes one pool from it or builds one from local strings, then
 * draws texts by weight.
 */
package app.evravik.data.remote

import kotlinx.serialization.json.Json
import kotlin.random.Random

object ContentPools {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Malformed input gives null, which choose treats as having no pack.
     */
    fun parse(text: String): ContentPack? =
        runCatching { json.decodeFromString<ContentPack>(text) }.getOrNull()

    fun choose(pack: ContentPack?, pool: String, fallback: List<String>): List<ContentItem> {
        val remote = pack?.pools?.get(pool)
            ?.filter { it.text.isNotBlank() && it.weight > 0 }
            .orEmpty()
        if (remote.isNotEmpty()) return remote
        return fallback.mapIndexed { index, text ->
            ContentItem(id = "%s.local.%04d".format(pool, index + 1), text = text, weight = 1)
        }
    }

    fun pick(items: List<ContentItem>, random: Random = Random.Default, except: String? = null): String {
        // Skips the excluded text, but if nothing else remains, every item stays eligible.
        val filtered = items.filterNot { it.text == except }.ifEmpty { items }
        val total = filtered.sumOf { it.weight }.coerceAtLeast(1)
        var target = random.nextInt(total)
        filtered.forEach { item ->
            target -= item.weight
            // Example: weights 2 and 3 with target 3 leave 1 and then -2, so the second item wins.
            if (target < 0) return item.text
        }
        return filtered.last().text
    }

    /**
     * Repeats each text by its weight clamped to 1..10, so weight 0 still appears once.
     */
    fun expanded(items: List<ContentItem>): Array<String> =
        items.flatMap { item -> List(item.weight.coerceIn(1, 10)) { item.text } }.toTypedArray()
}
