package app.evravik.domain.usecase

import app.evravik.domain.model.Stone
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.random.Random

/**
 * El diario: una entrada por cada día desde la adopción (como mucho [maxDays]), la más reciente primero.
 * Determinista y reconstruible desde `adoptedAt`.
 *
 * La repetición la rompe una tirada estable por día: casi siempre la cotidiana, a veces otra variante.
 */
fun diary(
    stone: Stone,
    texts: DiaryTexts,
    trialEndsAt: Long? = null,
    unlockedAt: Long? = null,
    today: LocalDate = LocalDate.now(),
    maxDays: Int = 90,
): List<DiaryEntry> {
    val zone = ZoneId.systemDefault()
    val adopted = stone.adoptedAt.toLocalDate(zone)
    val trialEnd = trialEndsAt?.toLocalDate(zone)
    val unlocked = unlockedAt?.toLocalDate(zone)

    // Clamped so that an adoption later than today still gives a single day 0.
    val lastDay = ChronoUnit.DAYS.between(adopted, today).toInt().coerceAtLeast(0)
    val notesByDay = stone.notes.groupBy({ it.at.toLocalDate(zone) }, { it.text })
    val eventsByDay = stone.events.groupBy({ it.at.toLocalDate(zone) }, { it.type })
        .mapValues { (_, types) -> types.distinct().mapNotNull { texts.events[it] } }

    // Counts down so the newest day comes first. With lastDay 100 and maxDays 90 it yields days
    // 100 down to 11, and never goes below 0.
    return ((lastDay downTo (lastDay - maxDays + 1).coerceAtLeast(0))).map { day ->
        val date = adopted.plusDays(day.toLong())
        // The order sets precedence: the first day wins, then the unlock day, then waiting.
        val text = when {
            day == 0 -> texts.first
            date == unlocked -> texts.unlocked
            // Tras acabar la prueba y mientras no se desbloquee
            trialEnd != null && !date.isBefore(trialEnd) && (unlocked == null || date.isBefore(unlocked)) -> texts.waiting
            else -> {
                // Seeding with the stone seed and the day gives each day the same roll on every
                // rebuild. 88 of 100 rolls pick the common text.
                val t = Random(stone.seed * 31 + day.toLong())
                if (t.nextInt(100) < 88) texts.common
                else texts.variants[Random(stone.seed + day.toLong() * 7919L).nextInt(texts.variants.size)]
            }
        }
        DiaryEntry(day = day + 1, date = date, text = text, notes = notesByDay[date].orEmpty(), events = eventsByDay[date].orEmpty())
    }
}

private fun Long.toLocalDate(zone: ZoneId) = Instant.ofEpochMilli(this).atZone(zone).toLocalDate()
