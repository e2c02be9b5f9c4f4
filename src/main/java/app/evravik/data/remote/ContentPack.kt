/*
 * Serializable content bundle; every field has a default, so partial JSON still decodes.
 */
package app.evravik.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ContentPack(
    val version: Long = 0,
    val lang: String = "en",
    val pools: Map<String, List<ContentItem>> = emptyMap(),
    val today: Today? = null,
    val recentNews: List<DatedNews> = emptyList(),
)
