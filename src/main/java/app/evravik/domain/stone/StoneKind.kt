package app.evravik.domain.stone

/**
 * The ten collectible stone kinds. [id] is the stable string key decoded back through [of];
 * [ticker] is the short display label.
 */
enum class StoneKind(val id: String, val ticker: String) {
    /**
     * Ordinals seed showcaseSeed and stoneGeometry, so reordering or inserting entries changes
     * every stone generated from an existing seed.
     */
    PEBBLE("pebble", "PBBL"),
    GRANITE("granite", "GRNT"),
    BASALT("basalt", "BSLT"),
    SANDSTONE("sandstone", "SDST"),
    MARBLE("marble", "MRBL"),
    FLINT("flint", "FLNT"),
    SLATE("slate", "SLTE"),
    OBSIDIAN("obsidian", "OBSD"),
    HAGSTONE("hagstone", "HAGS"),
    LAVA("lava", "LAVA"),
    ;

    /** The gallery section a kind is shown in; the ten kinds here are all natural stones. */
    val group: KindGroup get() = KindGroup.NATURE

    companion object {
        /** Every kind, in catalog order. */
        val catalog: List<StoneKind> get() = entries

        /** The kinds of the special group. */
        val specials: List<StoneKind> get() = entries.filter { it.group == KindGroup.SPECIAL }

        fun isSpecial(kind: String?): Boolean = specials.any { it.id == kind }

        /** Decode an id. Unknown, empty or null ids fall back to [PEBBLE]. */
        fun of(id: String?): StoneKind = entries.firstOrNull { it.id == id } ?: PEBBLE
    }
}
