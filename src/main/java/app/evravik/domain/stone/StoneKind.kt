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

    /** Every kind here is a natural stone; none is special. */
    val group: KindGroup get() = KindGroup.NATURE

    companion object {
        /** All kinds in declaration order, as the gallery lists them. */
        val catalog: List<StoneKind> get() = entries

        val specials: List<StoneKind> get() = entries.filter { it.group == KindGroup.SPECIAL }

        fun isSpecial(kind: String?): Boolean = entries.any { it.id == kind && it.group == KindGroup.SPECIAL }

        /** Decode an id. Unknown, empty or null ids fall back to [PEBBLE]. */
        fun of(id: String?): StoneKind = entries.firstOrNull { it.id == id } ?: PEBBLE
    }
}
