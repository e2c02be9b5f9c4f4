package app.evravik.ui.stone

import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.random.Random

/** A single falling leaf with randomised timing, size, colour and motion parameters. */
internal class Leaf private constructor(
    val start: Long,
    val duration: Long,
    val scale: Float,
    val color: Color,
    val y0: Float,       // starting height
    val drop: Float,     // distance travelled
    val wave: Float,     // sway amplitude
    val waves: Float,    // sway cycles over the fall
    val phase: Float,    // sway phase offset
    val sway: Float,     // base sway scale
    val spin: Float,     // total spin
) {
    companion object {
        /** Leaf colour palette. */
        private val tones = listOf(
            0xFF8A7A3C, 0xFF9A5B34, 0xFF6F7A3A, 0xFF7A5A3A, 0xFFA08A4A,
        ).map { Color(it) }

        /**
         * Values come from the default Random, so no two leaves repeat. Duration is 14000 to 21999
         * ms because nextLong excludes the upper bound. Spin spans -120 to 120, and y0 plus drop
         * stays below 0.65 (0.43 + 0.22).
         */
        fun random(now: Long) = Leaf(
            start = now,
            duration = Random.nextLong(14_000L, 22_000L),
            scale = 0.7f + Random.nextFloat() * 0.6f,
            color = tones.random().copy(alpha = 0.85f),
            y0 = 0.08f + Random.nextFloat() * 0.35f,
            drop = 0.08f + Random.nextFloat() * 0.14f,
            wave = 0.04f + Random.nextFloat() * 0.04f,
            waves = 1.2f + Random.nextFloat() * 1.3f,
            phase = Random.nextFloat() * 2f * PI.toFloat(),
            sway = 20f + Random.nextFloat() * 20f,
            spin = (Random.nextFloat() - 0.5f) * 240f,
        )
    }
}
