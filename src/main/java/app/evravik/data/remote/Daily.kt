/*
 * Picks the day's horoscope and news items from a possibly null ContentPack by comparing the
 * pack's today date string with the ISO form of a LocalDate. news and current fall back to ticker
 * items when the pack is from another day. exact and horoscope return null instead.
 */
package app.evravik.data.remote

import java.time.LocalDate
import java.time.LocalTime

/**
 * Reine Tagesauswahl aus dem Pack, ohne Android-Abhängigkeiten.
 */
object Daily {

    /** Das Horoskop-Feld, wenn genau von [date] die Rede ist. */
    fun horoscope(pack: ContentPack?, date: LocalDate): String? {
        val today = pack?.today ?: return null
        // Null unless the pack's date equals the requested day, so a stale horoscope is not shown.
        return today.horoscope.takeIf { today.date == date.toString() }
    }

    /**
     * Die heutige Meldung; ist das Pack nicht von [date], die erste der
     * Ticker-Meldungen, sonst die Meldung des Pack-Tages.
     */
    fun news(pack: ContentPack?, date: LocalDate): Pair<String, NewsItem>? {
        val today = pack?.today ?: return null
        if (today.date == date.toString()) {
            return today.news?.let { today.date to it }
        }
        // For a pack from another day, the first ticker item wins and is converted to a NewsItem.
        // Only with an empty ticker is the stale noon item returned, with its own date.
        val tickerFallback = pack.recentNews.firstOrNull()
        if (tickerFallback != null) return tickerFallback.date to NewsItem(tickerFallback.title, tickerFallback.text)
        return today.news?.let { today.date to it }
    }

    /**
     * Null both for a missing field and for an item whose title and text are both blank, so
     * callers skip empty editions.
     */
    fun item(t: Today, e: NewsEdition): NewsItem? = when (e) {
        NewsEdition.MORNING -> t.newsMorning
        NewsEdition.NOON -> t.news
        NewsEdition.EVENING -> t.newsEvening
    }?.takeIf { it.title.isNotBlank() || it.text.isNotBlank() }

    fun current(pack: ContentPack?, date: LocalDate, time: LocalTime): EditionNews? {
        val today = pack?.today ?: return null
        val edition = NewsEdition.at(time)
        if (today.date == date.toString()) {
            // Zuerst die aktuelle Ausgabe, dann die früheren (jüngste zuerst), dann die späteren.
            val candidates = (listOf(edition) + NewsEdition.entries.filter { it.ordinal < edition.ordinal }.reversed() + NewsEdition.entries.filter { it.ordinal > edition.ordinal })
            return candidates.firstNotNullOfOrNull { e ->
                item(today, e)?.let { EditionNews(today.date, e, it) }
            }
        }
        // Fallback items are labelled NOON, since news yields either the noon field or a ticker
        // item.
        return news(pack, date)?.let { (d, n) -> EditionNews(d, NewsEdition.NOON, n) }
    }

    fun exact(pack: ContentPack?, date: LocalDate, edition: NewsEdition): EditionNews? {
        val today = pack?.today?.takeIf { it.date == date.toString() } ?: return null
        return item(today, edition)?.let { EditionNews(today.date, edition, it) }
    }

    /**
     * Die Ticker-Meldungen ohne die vom [shownDate] — höchstens sieben.
     */
    fun earlier(pack: ContentPack?, shownDate: String): List<DatedNews> =
        (pack?.recentNews ?: emptyList()).filter { it.date != shownDate }.take(7)
}
