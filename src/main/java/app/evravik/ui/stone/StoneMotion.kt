package app.evravik.ui.stone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.round

/** Per-stone interaction state. */
class StoneMotion {
    /** Where the pupil sits. */
    var pupil by mutableStateOf(Offset(0f, 0.3f))
    val blink = Animatable(0f)
    val lift = Animatable(0f)
    val tilt = Animatable(0f)
    /** Accumulated sway; each spin adds to it. */
    var kick = Offset.Zero
    /** Extra facet spin. */
    val spinAngle = Animatable(0f)

    /** Spins one to three full turns depending on swipe speed (one per ~2500 px/s),
     *  with the duration scaled to the turn count, then resets the angle. */
    suspend fun spin(velocityX: Float) {
        // 6000 px/s gives 2.4, rounded to 2 turns over 1400 ms; anything under 2500 px/s still
        // gives one turn.
        val turns = round((abs(velocityX) / 2500f).coerceIn(1f, 3f))
        // A zero velocity spins in the negative direction.
        val dir = if (velocityX > 0) 1f else -1f
        kick += Offset(velocityX * 0.004f, 0f)
        // Wraps an angle left over from an interrupted spin, so the target stays within a few
        // turns.
        spinAngle.snapTo(spinAngle.value % 360f)
        spinAngle.animateTo(
            spinAngle.value + dir * 360f * turns,
            tween((700 * turns).toInt(), easing = FastOutSlowInEasing),
        )
        // Back to 0 so the next spin starts clean.
        spinAngle.snapTo(0f)
    }
}
