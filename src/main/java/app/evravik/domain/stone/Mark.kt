package app.evravik.domain.stone

/**
 * One drawn detail: either a [Dot] or a [Line].
 */
sealed interface Mark {
    /** A filled dot. */
    data class Dot(val c: Pt, val r: Float, val color: Long, val alpha: Float) : Mark

    /** A stroked polyline. */
    data class Line(val points: List<Pt>, val width: Float, val color: Long, val alpha: Float) : Mark
}
