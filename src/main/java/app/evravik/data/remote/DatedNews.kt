package app.evravik.data.remote

import kotlinx.serialization.Serializable

/** Meldung mit Datum, etwa aus [ContentPack.recentNews]. */
@Serializable
data class DatedNews(
    val date: String,
    val title: String,
    val text: String,
)
