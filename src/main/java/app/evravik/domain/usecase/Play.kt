package app.evravik.domain.usecase

import app.evravik.domain.model.AppData
import app.evravik.domain.model.GameStats
import app.evravik.domain.model.Stone
import app.evravik.domain.model.StoneEvent
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.random.Random

/**
 * The window wraps past midnight. Hours 19–23 and 0–5 qualify, so 06:00 itself does not.
 */
const val COVER_FROM = 19 // 19:00
const val COVER_UNTIL = 6 // hasta las 06:00

/** Máximo de eventos que se guardan por piedra. */
const val MAX_EVENTS = 300

/**
 * Apunta que algo le ha pasado a la piedra; se guardan solo los últimos [MAX_EVENTS].
 */
fun AppData.logEvent(type: String, now: Long = System.currentTimeMillis()): AppData =
    mapCurrent { it.copy(events = (it.events + StoneEvent(now, type)).takeLast(MAX_EVENTS)) }

/** Se puede guardar de noche (a partir de las 19 y hasta las 6). */
fun canCover(time: LocalTime): Boolean = time.hour >= COVER_FROM || time.hour < COVER_UNTIL

/** Hasta las 06:00: las de hoy si ya es de madrugada, las de mañana si no. */
fun coverUntil(now: ZonedDateTime): ZonedDateTime {
    val sixAm = now.toLocalDate().atTime(LocalTime.of(COVER_UNTIL, 0)).atZone(now.zone)
    // Before 06:00, today's 06:00 is still ahead. From 06:00 on, the next one is tomorrow's. At
    // 23:30 this gives 06:00 the next day, and at 02:00 it gives 06:00 the same day.
    return if (now.hour >= COVER_UNTIL) sixAm.plusDays(1) else sixAm
}

/** Guarda la piedra para dormir si estamos en hora. */
fun AppData.cover(now: ZonedDateTime = ZonedDateTime.now()): AppData {
    // Outside that window the data is returned unchanged and no event is logged.
    if (!canCover(now.toLocalTime())) return this
    // Stored as epoch millis, the same unit isCovered compares against.
    val until = coverUntil(now).toInstant().toEpochMilli()
    return mapCurrent { it.copy(coveredUntil = until) }
        .logEvent("covered", now.toInstant().toEpochMilli())
}

/** ¿Sigue guardada y durmiendo la piedra ahora mismo? */
fun Stone.isCovered(now: Long = System.currentTimeMillis()): Boolean =
    coveredUntil != null && now < coveredUntil

/**
 * Cuándo toca el chequeo: un año después del último; null si nunca se hizo.
 */
fun Stone.nextCheckup(zone: ZoneId = ZoneId.systemDefault()): Long? =
    lastCheckup?.let { Instant.ofEpochMilli(it).atZone(zone).plusYears(1).toInstant().toEpochMilli() }

/** ¿Ya se le debe el chequeo? (si nunca se hizo, ya toca; luego, anual desde el último) */
fun Stone.checkupDue(now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Boolean =
    nextCheckup(zone).let { it == null || now >= it }

/** Le hace el chequeo si toca; deja constancia de cuándo para el próximo. */
fun AppData.checkup(now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): AppData {
    // Without a current stone, nothing changes.
    val cur = currentStone() ?: return this
    if (!cur.checkupDue(now, zone)) return this
    // Storing now as lastCheckup restarts the one-year wait. A stone that was never checked is due
    // at once.
    return mapCurrent { it.copy(lastCheckup = now) }.logEvent("checkup", now)
}

/** Aplica un cambio a las estadísticas de los juegos. */
fun AppData.game(change: GameStats.() -> GameStats): AppData =
    copy(games = games.change())

/**
 * Espera hasta el siguiente parpadeo de "a que no parpadeas": entre 3 y 12 s, al azar.
 */
fun stareBlinkAfterMs(random: Random = Random.Default): Long = random.nextLong(3_000L, 12_001L)

/**
 * ¿Se cae el palo? Una vez de cada cien.
 */
fun stickFallsBack(random: Random = Random.Default): Boolean = random.nextInt(100) == 0

/**
 * Índice del horóscopo del día: (día_epoch × 37 + 11) mod tamaño.
 */
fun horoscopeIndex(date: LocalDate, size: Int): Int =
    Math.floorMod(date.toEpochDay() * 37 + 11, size.toLong()).toInt()
