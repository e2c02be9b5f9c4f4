package app.evravik.domain.stone

/** A worn cylindrical perforation. */
data class Hole(val c: Pt, val rx: Float, val ry: Float)
