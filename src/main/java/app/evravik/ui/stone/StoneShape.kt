package app.evravik.ui.stone

import androidx.compose.ui.geometry.Offset
import app.evravik.domain.stone.StoneGeometry

/**
 * The geometry for a single stone.
 */
class StoneShape(val geo: StoneGeometry) {
    val seed: Long get() = geo.seed
    val squash: Float get() = geo.squash

    /** Pupil centre. */
    val pupil: Offset get() = Offset(geo.pupil.x, geo.pupil.y)
}
