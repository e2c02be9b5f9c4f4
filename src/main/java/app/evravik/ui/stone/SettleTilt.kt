package app.evravik.ui.stone

import androidx.compose.animation.core.spring

/** Springs the tilt back to zero. */
internal suspend fun settleTilt(motion: StoneMotion) {
    // A damping ratio of 0.22 is underdamped, so tilt overshoots zero and wobbles before resting.
    motion.tilt.animateTo(0f, spring(dampingRatio = 0.22f, stiffness = 260f))
}
