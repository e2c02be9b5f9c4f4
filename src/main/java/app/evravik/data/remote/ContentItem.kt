package app.evravik.data.remote

import kotlinx.serialization.Serializable

/** One text of a content pool; [weight] sets how often a draw picks it. */
@Serializable
data class ContentItem(
    val id: String = "",
    val text: String,
    val weight: Int = 1,
)
