/*
 * Decides from a secret string alone whether a stone passes, piles or shows its card, and turns an
 * arrival timestamp into Berlin-dated reminder instants and a day count.
 */
package app.evravik.domain.usecase

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Rules for a secret stone: whether it may pass, whether it may be
 * piled, whether its card shows, and its local reminder times.
 *
 * Pure functions — the Android layer only schedules what this says.
 */
object SecretRules {

    /** `ready` is the only secret that passes. No secret = nothing locked. */
    fun canPass(secret: String?): Boolean = secret == null || secret == "ready"

    /** An `open` secret keeps the stone off the pile. */
    fun canPile(secret: String?): Boolean = secret != "open"

    /** The card shows whenever there is a secret. */
    fun showCard(secret: String?): Boolean = secret != null

    /** Reminder instants at [hour] for a stone that arrived [arrivedAt]:
     *  the Berlin arrival day and the nine days after it, only those
     *  still in the future of [now]. */
    fun reminderTimes(
        arrivedAt: Long,
        now: ZonedDateTime,
        hour: Int = 18,
    ): List<ZonedDateTime> {
        // Arrival dates come from the Berlin calendar, but each reminder is set at [hour] in now's
        // zone, so a caller elsewhere gets the Berlin day at its own local hour.
        val zone = ZoneId.of("Europe/Berlin")
        val arrival = Instant.ofEpochMilli(arrivedAt).atZone(zone).toLocalDate()
        // Offsets 0 to 9 give ten dates: with arrival on the 3rd, now at 17:30 that day keeps all
        // ten 18:00 reminders, but now at 18:30 keeps only nine.
        return (0 until 10).map { offset ->
            arrival.plusDays(offset.toLong()).atTime(hour, 0).atZone(now.zone)
        }.filter { it.isAfter(now) }
    }

    /** Day number of [at] counted from arrival: arrival
     *  day is day 1 (Berlin dates), clamped to 1–10. */
    fun dayAt(arrivedAt: Long, at: Long): Int {
        val zone = ZoneId.of("Europe/Berlin")
        val arrival = Instant.ofEpochMilli(arrivedAt).atZone(zone).toLocalDate()
        val now = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        // Example: arrival on the 3rd and at on the 5th give 2+1=3; a time before arrival goes
        // below 1 and clamps to 1, and anything past day 10 stays 10.
        return (ChronoUnit.DAYS.between(arrival, now) + 1).toInt().coerceIn(1, 10)
    }
}
