/*
 * Animates a list of pieces through a rest, fall and return cycle held in mode. collapse gives
 * each piece a random velocity and spin and switches to FALLING. step, called every frame with the
 * elapsed seconds, applies gravity with floor and wall bounces, and after 1.8 s hands off to
 * startReturn. startReturn records each piece's start pose, then step eases the pieces back to
 * their home poses and returns to REST once every piece has arrived.
 */
package app.evravik.ui.pile

import androidx.compose.ui.geometry.Offset
import kotlin.random.Random

class PileState {
    private var timer = 0f
    var mode = Phase.REST
    private var order = listOf<Piece>()
    private var stagger = 0.12f

    fun collapse(pieces: List<Piece>) {
        // Calls during a fall are ignored, so a fall in progress is never re-randomized.
        if (mode == Phase.FALLING) return
        val rnd = Random.Default
        pieces.forEach {
            // Horizontal speed falls in [-0.8, 0.8) and vertical speed in [0.6, 1.6), so every
            // piece first moves upward; spin falls in [-450, 450) per second.
            it.vel = Offset((rnd.nextFloat() - 0.5f) * 1.6f, 0.6f + rnd.nextFloat() * 1.0f)
            it.rotVel = (rnd.nextFloat() - 0.5f) * 900f
        }
        mode = Phase.FALLING
        timer = 0f
    }

    /** Pieces return one by one, lowest home first, arcing up before settling in place. */
    fun startReturn(pieces: List<Piece>, stagger: Float = 0.12f) {
        order = pieces.sortedBy { it.home.y }
        // The modulo keeps the return from unwinding turns piled up during the fall; Kotlin keeps
        // the sign, so -400 becomes -40.
        order.forEach { it.from = it.pos; it.fromRot = it.rot % 360f }
        this.stagger = stagger
        mode = Phase.RETURNING
        timer = 0f
    }

    fun step(pieces: List<Piece>, dt: Float, now: Float) {
        timer += dt
        when (mode) {
            Phase.REST -> {}
            Phase.FALLING -> {
                val g = 2.4f
                val floor = 0.1f
                pieces.forEach { p ->
                    p.vel = p.vel + Offset(0f, -g * dt)
                    p.pos = p.pos + p.vel * dt
                    p.rot += p.rotVel * dt
                    if (p.pos.y < floor) {
                        p.pos = Offset(p.pos.x, floor)
                        // At the floor a piece keeps 70% of its sideways speed and bounces up with
                        // 35%; for example (0.5, -1.0) becomes (0.35, 0.35).
                        p.vel = Offset(p.vel.x * 0.7f, -p.vel.y * 0.35f)
                        p.rotVel *= 0.6f
                    }
                    if (p.pos.x < 0.08f || p.pos.x > 0.92f) {
                        p.pos = Offset(p.pos.x.coerceIn(0.08f, 0.92f), p.pos.y)
                        p.vel = Offset(-p.vel.x * 0.5f, p.vel.y)
                    }
                }
                // timer has run since collapse reset it, so the return uses the default stagger.
                if (timer > 1.8f) startReturn(pieces)
            }
            Phase.RETURNING -> {
                var done = true
                order.forEachIndexed { index, p ->
                    val local = ((timer - index * stagger) / 0.35f).coerceIn(0f, 1f)
                    if (local < 1f) done = false
                    // This is a quadratic ease-out. The arc term peaks at 0.08 when k is 0.5 and
                    // is zero at both ends, so each piece lands exactly on home.
                    val k = 1f - (1f - local) * (1f - local)
                    val arc = Offset(0f, 0.32f * k * (1f - k))
                    p.pos = p.from + (p.home - p.from) * k + arc
                    p.rot = p.fromRot + (p.homeRot - p.fromRot) * k
                }
                if (done) {
                    pieces.forEach { it.vel = Offset.Zero; it.rotVel = 0f }
                    mode = Phase.REST
                }
            }
        }
    }
}
