/*
 * Shows the player's stones as a pile on a canvas, padded with filler stones when there are fewer
 * than MIN_PILE. buildPile makes fixed-seed filler slots, then stackPile turns all slots into
 * positioned pieces. A frame loop steps PileState over those pieces and writes the frame time into
 * t, which redraws the canvas. A jolt from rememberStoneMotion asks the physics to collapse the
 * pile again.
 */
package app.evravik.ui.pile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.evravik.R
import app.evravik.domain.model.PileStone
import app.evravik.domain.stone.StoneKind
import app.evravik.ui.SubScreen
import app.evravik.ui.stone.drawStone
import app.evravik.ui.stone.rememberStoneMotion
import app.evravik.ui.stone.stoneShape
import kotlin.math.abs
import kotlin.random.Random

private const val MIN_PILE = 16

@Composable
fun PileScreen(mine: List<PileStone>, animate: Boolean, onBack: () -> Unit) {
    val pile = remember(mine) { buildPile(mine) }
    val t = remember { mutableLongStateOf(0L) }
    val physics = remember { PileState() }
    // Remembered with physics and pile as keys, so the lambda given to onJolt always targets the
    // current pile.
    val recollapse = remember(physics, pile) { { physics.collapse(pile) } }
    val motion = rememberStoneMotion(onJolt = recollapse)

    if (animate) {
        // Your newest stone tumbles up from below into its place.
        LaunchedEffect(pile) {
            // Mine is appended after the filler, so lastOrNull matches the newest own stone even
            // if a filler seed happened to be equal.
            val you = pile.lastOrNull { p -> mine.lastOrNull()?.let { p.shape.seed == it.seed } == true }
            if (you != null) {
                // Starts the stone at its home x with y = 1.6 pile-width units, then hands it to
                // startReturn.
                you.pos = Offset(you.home.x, 1.6f)
                physics.startReturn(listOf(you), 0f)
            }
        }
    }

    LaunchedEffect(pile) {
        var prev = 0L
        while (true) {
            withFrameNanos { nanos ->
                val dt = if (prev == 0L) 0.016f else ((nanos - prev) / 1_000_000_000f).coerceAtMost(0.04f)
                prev = nanos
                physics.step(pile, dt, nanos / 1_000_000_000f)
                t.longValue = nanos
            }
        }
    }

    val floor = MaterialTheme.colorScheme.outline
    SubScreen(title = stringResource(R.string.pile_title), onBack = onBack) {
        Text(stringResource(R.string.pile_text), style = MaterialTheme.typography.bodyMedium)

        val count = if (mine.isEmpty()) stringResource(R.string.pile_none)
        else pluralStringResource(R.plurals.pile_count, mine.size, mine.size)
        Text(count, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = 8.dp))

        Canvas(modifier = Modifier.fillMaxWidth().height(420.dp)) {
            // Reading the state here ties the draw phase to t, so each frame's write forces a
            // redraw.
            t.longValue
            drawLine(floor.copy(alpha = 0.5f), Offset(0f, size.height - 2f), Offset(size.width, size.height - 2f), strokeWidth = 2f)
            drawPile(pile, motion.pupil, t.longValue / 1_000_000_000f)
        }
    }
}

/** Draws the pieces where they are, blinking at time [tt] in seconds, eyes turned to [pupil]. */
internal fun DrawScope.drawPile(pile: List<Piece>, pupil: Offset?, tt: Float) {
    val px = size.width
    // Each stone is drawn in a square 20% of the canvas width; on a 1000 px canvas that is 200 px.
    val s = px * 0.2f
    pile.forEach { p ->
        val blink = blinkAt(p.blinkPhase + tt, p.blinkEvery)
        val at = p.center(px, size.height)
        translate(at.x - s / 2, at.y - s / 2) {
            // Shrinks the drawing area to the s by s square at the translated corner, so drawStone
            // sees a stone-sized canvas.
            inset(0f, 0f, size.width - s, size.height - s) {
                drawStone(p.shape, p.eye, false, pupil, blink = blink, spin = p.rot)
            }
        }
    }
}

/**
 * Both axes scale by width, so positions keep their proportions. y counts upward from the canvas
 * bottom.
 */
internal fun Piece.center(width: Float, height: Float) = Offset(pos.x * width, height - pos.y * width)

// Cheap periodic blink: a brief close at the start of each cycle.
private fun blinkAt(t: Float, every: Float): Float {
    // Rises linearly to 1 and falls back to 0 over the first 0.18 s of each cycle. For example,
    // 0.09 s into the cycle gives u = 0.5 and the blink is fully closed.
    val u = (t % every) / 0.18f
    return if (u < 1f) (1f - abs(u * 2f - 1f)) else 0f
}

// Filler stones up to MIN_PILE, then one stone per entry of yours, stacked in rows.
private fun buildPile(mine: List<PileStone>): List<Piece> {
    // The fixed seed makes the filler stones the same on every build.
    val r = Random(7)
    val fakeEyes = listOf("wobbly", "wobbly", "three", "sleepy", null, "founder")
    val kinds = StoneKind.entries
    val slotList = mutableListOf<Triple<Long, String?, String>>() // seed, eye, kind
    // With 3 stones of yours this adds 13 filler stones; with 16 or more it adds none.
    repeat(maxOf(0, MIN_PILE - mine.size)) {
        slotList.add(Triple(r.nextLong(), fakeEyes[r.nextInt(fakeEyes.size)], kinds[r.nextInt(kinds.size)].id))
    }
    // Your stones fall back to the "wobbly" eye, while filler stones may keep a null eye.
    mine.forEach { slotList.add(Triple(it.seed, it.wornEye ?: "wobbly", it.kind)) }
    return stackPile(slotList.toList(), Random(11))
}

/** Stacks the (seed, eye, kind) slots in rows, jittered by [rr]. */
internal fun stackPile(all: List<Triple<Long, String?, String>>, rr: Random): List<Piece> {
    val pieces = mutableListOf<Piece>()
    var i = 0; var row = 0; var perRow = 5 // rows narrow as they go up
    while (i < all.size) {
        val take = minOf(perRow, all.size - i)
        // Centres a row of 0.17-wide slots: five give x from 0.16 to 0.84, and two give 0.415 and
        // 0.585.
        val left = 0.5f - (take * 0.17f) / 2f + 0.085f
        for (k in 0 until take) {
            val (seed, eye, kind) = all[i]
            val x = left + k * 0.17f + (rr.nextFloat() - 0.5f) * 0.03f
            val y = 0.10f + row * 0.11f + rr.nextFloat() * 0.015f
            pieces.add(Piece(stoneShape(seed, kind), eye, Offset(x, y), (rr.nextFloat() - 0.5f) * 30f, rr.nextFloat() * 5f, 3f + rr.nextFloat() * 5f))
            i++
        }
        row++; perRow = maxOf(1, perRow - 1)
        // Rows therefore run 5, 4, 3, 2 and then repeat, so 16 slots fill four rows plus two
        // stones in a fifth.
        if (perRow == 1 && i < all.size) perRow = 5 // keep a little variety without piling to the sky
    }
    return pieces
}
