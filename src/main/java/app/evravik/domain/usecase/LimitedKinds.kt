/*
 * Decides whether a stone kind may be offered at a given instant by checking its inclusive date
 * window, and works out a kind's last day and the limited kinds running now, preferring what a
 * received post records over the bundled table.
 */
package app.evravik.domain.usecase

import app.evravik.data.remote.Api
import app.evravik.domain.stone.StoneKind
import java.time.Instant
import java.time.LocalDate

/**
 * Limited seasonal stone KINDS: each is only available inside a fixed date window.
 * A linked post may record its own last day for a kind, which then wins over the bundled table.
 */
object LimitedKinds {

    /** kind id → inclusive first and last day. */
    val windows: Map<String, Pair<LocalDate, LocalDate>> = mapOf()

    fun isLimited(kind: String): Boolean = kind in windows

    /**
     * Days are taken in PostPricing.ZONE, so window edges follow that zone's calendar rather than
     * the device's.
     */
    private fun day(now: Long): LocalDate = Instant.ofEpochMilli(now).atZone(PostPricing.ZONE).toLocalDate()

    /** Living right now: non-limited kinds always; limited kinds only inside their window. */
    fun available(kind: String, now: Long): Boolean {
        // A kind with no entry in windows returns true here, so any unlisted id is always
        // available.
        val (start, end) = windows[kind] ?: return true
        val today = day(now)
        // Both ends are inclusive: a day equal to start or end counts as inside the window.
        return !(today.isBefore(start) || today.isAfter(end))
    }

    /** The specials available right now. */
    fun availableSpecials(now: Long): List<String> =
        StoneKind.specials.map { it.id }.filter { available(it, now) }

    /**
     * The last day a kind lives: the linked post's recorded `lastDay` wins, then its
     * `untilMillis`, and the bundled [windows] table is the fallback.
     */
    fun lastDay(kind: String, parts: Api.PostParts?): LocalDate? {
        val h = parts?.limitedKinds?.firstOrNull { it.kind == kind }
        // an unparsable lastDay falls through to untilMillis
        h?.lastDay?.runCatching { LocalDate.parse(this) }?.getOrNull()?.let { return it }
        // untilMillis is treated as an exclusive end; subtracting one millisecond makes an instant
        // exactly at midnight fall on the day before.
        h?.untilMillis?.let { return day(it - 1) }
        return windows[kind]?.second
    }

    /**
     * The limited kinds currently running for the received post. Uses the post's recorded kinds
     * when it lists specials; otherwise falls back to the bundled [windows] (kinds live right now).
     */
    fun limitedNow(parts: Api.PostParts?, now: Long): List<String> {
        // The recorded list is used only when the post lists special kinds and carries
        // limitedKinds; a post with specials but an empty limitedKinds list yields an empty result
        // rather than the bundled fallback.
        val recorded = parts?.takeIf { it.kinds?.special.orEmpty().isNotEmpty() }?.limitedKinds
        return recorded?.map { it.kind } ?: windows.keys.filter { available(it, now) }
    }
}
