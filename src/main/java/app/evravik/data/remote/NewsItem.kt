/*
 * Serializable title-and-text pair, encoded and decoded by kotlinx.serialization.
 */
package app.evravik.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NewsItem(
    val title: String,
    val text: String,
)
