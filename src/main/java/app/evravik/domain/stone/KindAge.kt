/*
 * Assigns each stone kind an approximate age in years and prepares that age for display. A caller
 * looks up the years for a kind, passes them to scaled to pick a unit and divisor, then formats
 * the scaled value with number in the user's locale. Japanese scaling uses myriad-based units, so
 * the same age yields different numbers depending on the language.
 */
package app.evravik.domain.stone

import java.text.NumberFormat
import java.util.Locale

/** Iconic thematic ages per kind (rough geological ages of the material). */
object KindAge {
    /** Approximate age in years, one entry per kind. */
    private val years: Map<StoneKind, Double> = mapOf(
        StoneKind.PEBBLE to 300_000_000.0,       // generic rock
        StoneKind.GRANITE to 300_000_000.0,      // old igneous
        StoneKind.BASALT to 20_000_000.0,        // volcanic
        StoneKind.SANDSTONE to 250_000_000.0,    // sedimentary
        StoneKind.MARBLE to 300_000_000.0,       // metamorphic (limestone)
        StoneKind.FLINT to 70_000_000.0,         // chalk flint, Cretaceous
        StoneKind.SLATE to 400_000_000.0,        // ancient sedimentary
        StoneKind.OBSIDIAN to 2_000_000.0,       // very recent volcanic glass
        StoneKind.HAGSTONE to 70_000_000.0,      // fossil flint
        StoneKind.LAVA to 30_000.0,              // recent volcanic
    )

    /**
     * getValue throws NoSuchElementException for any kind missing from the map, so every StoneKind
     * constant needs an entry there.
     */
    fun years(kind: StoneKind): Double = years.getValue(kind)

    /** Display unit of a scaled age. In Japanese, BILLION stands for 億 (×10⁸) and MILLION for
     *  万 (×10⁴); otherwise they are 10⁹ and 10⁶. */
    enum class Unit { BILLION, MILLION, YEARS }

    /** The age divided by its display unit, together with that unit. */
    fun scaled(years: Double, japanese: Boolean = false): Pair<Double, Unit> = if (japanese) {
        // Thresholds are inclusive and checked largest first; 4.5e9 years gives (45.0, BILLION),
        // meaning 45 億, and 30,000 gives (3.0, MILLION), meaning 3 万.
        when {
            years >= 1e8 -> Pair(years / 1e8, Unit.BILLION)
            years >= 1e4 -> Pair(years / 1e4, Unit.MILLION)
            else -> Pair(years, Unit.YEARS)
        }
    } else {
        // For the same ages outside Japanese, 4.5e9 gives (4.5, BILLION), while 30,000 stays below
        // 1e6 and returns (30000.0, YEARS).
        when {
            years >= 1e9 -> Pair(years / 1e9, Unit.BILLION)
            years >= 1e6 -> Pair(years / 1e6, Unit.MILLION)
            else -> Pair(years, Unit.YEARS)
        }
    }

    /** Number formatted in the locale: up to 1 decimal, no useless trailing ".0" (e.g. "4.6"
     *  in English). */
    fun number(value: Double, locale: Locale): String {
        // Grouping and the decimal separator follow the locale; with at most one fraction digit,
        // 4.56 prints as 4.6 in English, and 45.0 prints as 45 because zero fraction digits are
        // allowed.
        val f = NumberFormat.getInstance(locale).apply {
            maximumFractionDigits = 1
            minimumFractionDigits = 0
        }
        // A new formatter is built on every call, so no formatter state is shared between calls.
        return f.format(value)
    }
}
