package app.evravik.ui.stone

import androidx.compose.ui.geometry.Offset

/** Nudges the tilt by the horizontal drag, clamped to [-14, 14]. */
internal suspend fun tiltByDrag(
    motion: StoneMotion,
    drag: Offset,
) {
    // Example: tilt 10 plus drag.x 50 gives 10 + 6 = 16, clamped to 14.
    motion.tilt.snapTo((motion.tilt.value + drag.x * 0.12f).coerceIn(-14f, 14f))
}
