package app.evravik.domain.stone

/** A soft wet sheen (filled oval). */
data class Gloss(val c: Pt, val rx: Float, val ry: Float, val alpha: Float)
