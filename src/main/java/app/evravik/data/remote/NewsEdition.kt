package app.evravik.data.remote

import java.time.LocalTime

/**
 * The day's three news editions, in the order of the day, each due from its [hour] (phone time).
 */
enum class NewsEdition(val hour: Int) {
    MORNING(7),
    NOON(12),
    EVENING(18);

    companion object {
        /** The edition running at [time]: the last one already due, the morning one before 7:00. */
        fun at(time: LocalTime): NewsEdition = entries.lastOrNull { time.hour >= it.hour } ?: MORNING
    }
}
