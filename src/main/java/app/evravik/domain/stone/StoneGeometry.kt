package app.evravik.domain.stone

/**
 * The data-only description of a stone: outline, palette and drawn details.
 */
class StoneGeometry(
    val kind: StoneKind,
    /** Seed the stone was generated from. */
    val seed: Long,
    /** Closed body outline (perimeter points). */
    val outline: List<Pt>,
    /**
     * True when the outline is drawn as a smooth curve; false when it is
     * drawn as a polygon.
     */
    val smooth: Boolean,
    /** Vertical squash factor. */
    val squash: Float,
    /** Palette. */
    val light: Long,
    val base: Long,
    val dark: Long,
    /** Drawn details (dots and lines). */
    val marks: List<Mark>,
    /** Highlight ovals. */
    val gloss: List<Gloss>,
    /** Optional outer band: color + inset. */
    val rind: Pair<Long, Float>?,
    /** Per-kind character. */
    val hole: Hole?,
    val pupil: Pt,
)
