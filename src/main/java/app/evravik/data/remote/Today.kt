package app.evravik.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Короткие фиды: новость дня/утро/вечер + гороскоп дня.
 */
@Serializable
data class Today(
    val date: String,
    val news: NewsItem? = null,
    val horoscope: String? = null,
    val newsDated: Boolean = false,
    val horoscopeDated: Boolean = false,
    @JsonNames("news_morning", "morning") val newsMorning: NewsItem? = null,
    @JsonNames("news_evening", "evening") val newsEvening: NewsItem? = null,
)
