package app.evravik.data.remote

/** One edition's news item on the pack day [date] (yyyy-MM-dd). */
data class EditionNews(val date: String, val edition: NewsEdition, val item: NewsItem) {
    /** Names the edition once, e.g. "2026-12-16T12"; keys sort in the order of the editions. */
    val key: String get() = "%sT%02d".format(date, edition.hour)
}
