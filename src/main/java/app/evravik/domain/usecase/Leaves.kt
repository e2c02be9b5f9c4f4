/*
 * Turns a date and a time zone into a season, and a season plus an intensity level into a Plan
 * that sets the spacing of falling leaves and the odds of bursts, swarms and settling. southern
 * feeds season, season feeds plan, and fate combines a Plan, a roll from the caller and the
 * current pile size to decide whether a leaf passes, settles or becomes a stone. The pile is an
 * immutable list held by the caller and passed back in: addGround and expire return new lists
 * rather than changing the given one.
 */
package app.evravik.domain.usecase

import java.time.LocalDate
import java.time.ZoneId

/**
 * Falling leaves (pure logic — the shell just draws what this says).
 *
 * Two jobs, kept apart:
 *   1. A pure LEAF-FALL MODEL: season + level → how often leaves come, and how likely one is to
 *      reach the ground.
 *   2. PILE bookkeeping: a capped list of fallen leaves, each gone after a while.
 */
object Leaves {

    /** Season a place is in. Southern hemisphere swaps the seasons. */
    enum class Season { AUTUMN_FULL, AUTUMN_EDGE, SPRING, SUMMER, WINTER }

    /** Which falling-leaf frames a season wears. */
    enum class Palette { AUTUMN, AUTUMN_GREENISH, DRY, GREEN }

    /**
     * A season's character.
     * [minGapMs]/[maxGapMs] bound the quiet time between leaves.
     */
    data class Plan(
        val minGapMs: Long,
        val maxGapMs: Long,
        /** Chance of a burst of leaves instead of a single one. */
        val burstChance: Float,
        /** Chance of a swarm of leaves streaming by together. */
        val swarmChance: Float,
        /** Chance one leaf comes to rest on the ground. */
        val groundChance: Float,
        /** Chance it comes to rest as a STONE instead. */
        val stoneChance: Float,
        val palette: Palette,
    ) {
        /**
         * A Plan is inactive only when its longest gap is zero or less, which plan produces for a
         * level of 0 or below; a stretched plan keeps positive gaps and stays active.
         */
        val active: Boolean get() = maxGapMs > 0L
    }

    /** A leaf that has settled; it is gone once [until] has passed. */
    data class Fallen<T>(val leaf: T, val until: Long)

    /** What one leaf comes to rest AS. */
    enum class Fate { PASS, GROUND, STONE }

    // ── 1. the pure model ─────────────────────────────────────────────────────

    /**
     * A hemisphere from the time zone id. Southern = Australia, Antarctica, New Zealand and some
     * Pacific islands, southern Africa, Madagascar, Réunion/Mauritius, and South America.
     * Everything else counts as northern.
     */
    fun southern(zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val id = zone.id
        // Checks run in order: the Australia and Antarctica prefixes, then the listed ids, then
        // any other Argentina id; an id matching none of them, such as UTC or a fixed offset,
        // counts as northern.
        return id.startsWith("Australia/") ||
            id.startsWith("Antarctica/") ||
            id in setOf(
                "Pacific/Auckland", "Pacific/Chatham", "Pacific/Fiji", "Pacific/Tongatapu",
                "Pacific/Noumea",
                "Africa/Johannesburg", "Africa/Maputo", "Africa/Harare", "Africa/Lusaka",
                "Africa/Windhoek", "Africa/Gaborone", "Africa/Maseru", "Africa/Mbabane",
                "Indian/Mauritius", "Indian/Reunion", "Indian/Antananarivo",
                "America/Sao_Paulo", "America/Argentina/Buenos_Aires", "America/Santiago",
                "America/Montevideo", "America/Asuncion", "America/La_Paz", "America/Lima",
                "America/Punta_Arenas",
            ) ||
            id.startsWith("America/Argentina/")
    }

    /** The season for a date; in the southern hemisphere the month is shifted by six. */
    fun season(date: LocalDate, southern: Boolean = false): Season {
        // Shifting by six maps a southern month onto its northern counterpart: April gives (4 + 5)
        // % 12 + 1 = 10, full autumn, and July gives 12 % 12 + 1 = 1, winter.
        val m = if (southern) ((date.monthValue + 5) % 12) + 1 else date.monthValue
        return when (m) {
            3, 4, 5 -> Season.SPRING
            6, 7, 8 -> Season.SUMMER
            // the edges of autumn
            9, 12 -> Season.AUTUMN_EDGE
            10, 11 -> Season.AUTUMN_FULL
            else -> Season.WINTER
        }
    }

    /** The plan for a season at a given [level]; a level of 0 or below stops the leaves. */
    fun plan(season: Season, level: Float = 1f): Plan {
        // Every gap and chance here is zero, so the returned plan reports active as false.
        if (level <= 0f) return Plan(0, 0, 0f, 0f, 0f, 0f, Palette.GREEN)
        val p = when (season) {
            Season.AUTUMN_FULL -> Plan(4_000L, 10_000L, 0.40f, 0.12f, 0.25f, 0.030f, Palette.AUTUMN)
            Season.AUTUMN_EDGE -> Plan(8_000L, 18_000L, 0.25f, 0.05f, 0.15f, 0.020f, Palette.AUTUMN_GREENISH)
            Season.SPRING -> Plan(12_000L, 25_000L, 0.15f, 0f, 0.05f, 0.010f, Palette.GREEN)
            Season.SUMMER -> Plan(20_000L, 40_000L, 0.10f, 0f, 0.03f, 0f, Palette.GREEN)
            Season.WINTER -> Plan(45_000L, 90_000L, 0f, 0f, 0.10f, 0f, Palette.DRY)
        }
        // A level of 1 or more returns the season's plan unchanged; levels above 1 do not make
        // leaves come faster.
        if (level >= 1f) return p
        // a lower level stretches the gaps and leaves only bursts: no swarms, nothing settles
        val stretch = 1f / level.coerceAtLeast(0.1f)
        return p.copy(
            minGapMs = (p.minGapMs * stretch).toLong(),
            maxGapMs = (p.maxGapMs * stretch).toLong(),
            swarmChance = 0f,
            groundChance = 0f,
            stoneChance = 0f,
        )
    }

    // ── 2. the pile ───────────────────────────────────────────────────────────

    /** Most leaves the pile holds at once. */
    const val MAX_GROUND = 8

    /** Add a leaf, dropping expired ones and keeping only the newest [MAX_GROUND]. */
    fun <T> addGround(pile: List<Fallen<T>>, leaf: T, now: Long, lifeMs: Long): List<Fallen<T>> =
        (expire(pile, now) + Fallen(leaf, now + lifeMs)).takeLast(MAX_GROUND)

    /** Drop the ones that have lain long enough. */
    fun <T> expire(pile: List<Fallen<T>>, now: Long): List<Fallen<T>> =
        pile.filter { it.until > now }

    // ── 3. where does the next leaf go? ───────────────────────────────────────

    /**
     * What one leaf comes to rest as. PURE: the shell supplies the [roll] and the [stoneFree] and
     * [stoneAllowed] flags.
     */
    fun fate(plan: Plan, roll: Float, groundCount: Int, stoneFree: Boolean, stoneAllowed: Boolean): Fate = when {
        // Stones are checked first; a roll above the stone chance may still land on the ground.
        stoneAllowed && stoneFree && roll < plan.stoneChance -> Fate.STONE
        // When stones are not allowed or not free, the stone band folds into ground: with
        // AUTUMN_FULL odds, a roll of 0.02 gives STONE if stones are allowed and free and GROUND
        // otherwise, 0.2 gives GROUND and 0.3 gives PASS; once the pile holds MAX_GROUND leaves,
        // only STONE or PASS can result.
        groundCount < MAX_GROUND && roll < plan.stoneChance + plan.groundChance -> Fate.GROUND
        else -> Fate.PASS
    }
}
