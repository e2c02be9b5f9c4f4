/*
 * Runs the thrown stick's flight, one pass per frame while flying is true, moving it under gravity
 * and spin through shared states. Each frame ends the flight if the stick lands on the stone or
 * leaves the area. Either outcome sets a message, calls onThrown and schedules a reset to
 * stickHome.
 */
package app.evravik.ui.play

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import app.evravik.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Moves the thrown stick frame by frame until it lands on the stone or leaves the screen. */
internal suspend fun stickFlight(
    flying: MutableState<Boolean>,
    onThrown: () -> Unit,
    scope: CoroutineScope,
    vel: MutableState<Offset>,
    pos: MutableState<Offset>,
    angle: MutableState<Float>,
    spin: MutableState<Float>,
    area: MutableState<Size>,
    fallBack: MutableState<Boolean>,
    message: MutableState<Int?>
) {
    // A zero timestamp marks the first frame, which uses a fixed 0.016 s step.
    var last = 0L
    while (flying.value) {
        // Frame steps are capped at 0.04 s, so a stalled frame cannot jump the stick far.
        withFrameNanos { nanos ->
            val dt = if (last == 0L) 0.016f else ((nanos - last) / 1e9f).coerceAtMost(0.04f)
            last = nanos
            // Here y grows downward, so gravity adds 2200 units per second squared to vertical
            // velocity.
            vel.value = vel.value + Offset(0f, 2200f * dt)
            pos.value = pos.value + vel.value * dt
            angle.value = angle.value + spin.value * dt
            val top = stickStoneTop(area)
            // A landing needs fallBack set, downward motion, a height at or below the stone top,
            // and sideways distance under 30% of the width; for a width of 1000 that is within 300
            // of top.x.
            if (fallBack.value && vel.value.y > 0f &&
                pos.value.y >= top.y &&
                abs(pos.value.x - top.x) < area.value.width * 0.30f
            ) {
                pos.value = Offset(pos.value.x, top.y)
                angle.value = 8f
                flying.value = false
                message.value = R.string.stick_almost
                onThrown()
                // The reset runs in scope after 1.8 s and also clears the message.
                scope.launch { delay(1800); pos.value = stickHome(area); angle.value = -20f; message.value = null }
            } else if (pos.value.x < -80f || pos.value.x > area.value.width + 80f
                || pos.value.y > area.value.height + 80f || pos.value.y < -area.value.height
            ) {
                // The off-screen bounds allow 80 units beyond each side and the bottom, and a full
                // area height above the top.
                flying.value = false
                message.value = R.string.stick_gone
                onThrown()
                scope.launch { delay(700); pos.value = stickHome(area); angle.value = -20f }
            }
        }
    }
}
