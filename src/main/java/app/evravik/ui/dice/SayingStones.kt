/*
 * Draws a small stone into a Compose canvas, with its shape, tone and speck layout all fixed by an
 * integer index. `drawSayingStone` picks the index's tone triple, paints a ground shadow, then
 * builds the body outline with `outline`. It fills that outline with a gradient and clips the
 * specks, lower tint and highlight to it. Because both random generators are seeded from the
 * index, the same index always yields the same stone across redraws.
 */
package app.evravik.ui.dice

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import kotlin.math.pow
import kotlin.math.sign
import kotlin.random.Random

/**
 * Draws the Saying Stone: a seeded, slightly irregular stone with a shadow,
 * a three-tone body, specks and a highlight.
 */
object SayingStones {

    /** Dark ink colour (ARGB). */
    const val INK: Long = 0xFF2A2B2EL

    /** Light, mid and dark tone of each stone; the dark one also tints the specks and lower shading. */
    val tones: List<Triple<Long, Long, Long>> = listOf(
        Triple(0xFFF0EADD, 0xFFD8CFBC, 0xFFA99D84),
        Triple(0xFFE1E6E8, 0xFFC2CACE, 0xFF8B969C),
        Triple(0xFFF3E6CB, 0xFFDDC79E, 0xFFAE9467),
    )

    /** A seeded, slightly irregular rounded outline of the stone. */
    fun outline(
        index: Int, w: Float, h: Float, cx: Float, cy: Float,
    ): Path {
        // The seed depends only on index, so the outline is stable between frames; index 0 seeds
        // 11 and index 1 seeds 7930.
        val r = Random(index * 7919 + 11)
        val n = 28
        val bulge = ArrayList<Float>(n)
        // Each of the 28 radial scale factors lies within 1 ± 0.0175, giving a faint irregular
        // edge.
        for (j in 0 until n) bulge += 1f + (r.nextFloat() - 0.5f) * 0.035f
        // Lies in ±0.03 and shears the shape: y is shifted by dx times this, so one side sits
        // slightly higher than the other.
        val lopsided = (r.nextFloat() - 0.5f) * 0.06f
        // An exponent below 1 squares the ellipse off a little.
        val exponent = 0.6896551f.toDouble()
        val pts = ArrayList<Offset>(n)
        for (j in 0 until n) {
            val t = 2.0 * Math.PI * j / n
            val cosT = kotlin.math.cos(t).toFloat()
            val sinT = kotlin.math.sin(t).toFloat()
            // At 45° cos is about 0.707, and raised to 0.69 it becomes about 0.787. The point
            // moves outward toward a rounded rectangle, and sign() keeps it in its quadrant.
            val dx = sign(cosT) * kotlin.math.abs(cosT).toDouble().pow(exponent).toFloat() * w / 2f * bulge[j]
            val px = cx + dx
            // Uses the bulge entry three places ahead, so the vertical and horizontal scaling of a
            // point vary independently.
            val py = cy + sign(sinT) * kotlin.math.abs(sinT).toDouble().pow(exponent).toFloat() * h / 2f *
                bulge[(j + 3) % n] + dx * lopsided
            pts += Offset(px, py)
        }
        val p = Path()
        // The path starts at the midpoint between the last and first points. Each point then acts
        // as a control point and each midpoint as an on-curve point, so the closed curve has no
        // corners.
        val first = Offset((pts[n - 1].x + pts[0].x) / 2f, (pts[n - 1].y + pts[0].y) / 2f)
        p.moveTo(first.x, first.y)
        for (j in 0 until n) {
            val a = pts[j]
            val b = pts[(j + 1) % n]
            p.quadraticTo(a.x, a.y, (a.x + b.x) / 2f, (a.y + b.y) / 2f)
        }
        p.close()
        return p
    }

    /**
     * Draws a Saying Stone. [lift] in [0f, 1f] raises the stone and shrinks
     * and fades its shadow.
     */
    fun DrawScope.drawSayingStone(index: Int, lift: Float = 0f) {
        // Indices wrap over the three tones, so index 4 uses the second triple.
        val (t0, t1, t2) = tones[index % tones.size]
        val rx = size.width * 0.96f
        val ry = size.height * 0.78f
        val cx = size.width / 2f
        val baseY = size.height * 0.47f
        // At lift 1 the body rises by 12% of the canvas height, while the shadow stays anchored at
        // baseY.
        val cy = baseY - size.height * lift * 0.12f
        // Goes from 1 at rest to 0.65 at full lift. It scales the shadow's width and radius, and
        // its alpha falls from 0.18 to about 0.117.
        val pull = 1f - 0.35f * lift
        // Drop shadow on the ground, shrinking and fading as the stone lifts.
        drawOval(
            brush = Brush.radialGradient(
                colors = listOf(Color.Black.copy(alpha = pull * 0.18f), Color.Transparent),
                center = Offset(cx + rx * 0.02f, ry * 0.47f + baseY),
                radius = rx * 0.5f * pull,
            ),
            topLeft = Offset(cx - rx * 0.5f * pull, baseY + ry * 0.36f),
            size = Size(pull * rx, ry * 0.24f),
        )
        // Built after the shadow so the body paints over it. The same path is reused for the fill
        // and the clip.
        val body = outline(index, rx, ry, cx, cy)
        // The body: a diagonal gradient from the light to the dark tone.
        drawPath(
            path = body,
            brush = Brush.linearGradient(
                colors = listOf(Color(t0), Color(t1), Color(t2)),
                start = Offset(cx - rx * 0.3f, cy - ry * 0.7f),
                end = Offset(cx + rx * 0.25f, cy + ry * 0.7f),
            ),
        )
        // Clipping keeps the specks, tint and highlight inside the irregular outline rather than
        // their rectangular bounds.
        clipPath(body) {
            // Seeded specks, clipped to the stone.
            val r = Random(index * 131 + 5)
            // Uses a separately seeded generator, so the speck layout for an index does not depend
            // on how many values `outline` consumed. Each speck's radius is 1% to 3% of the canvas
            // height.
            for (j in 0 until 26) {
                val x = cx + (r.nextFloat() - 0.5f) * rx * 0.92f
                val y = cy + (r.nextFloat() - 0.5f) * ry * 0.85f
                drawCircle(
                    color = Color(t2).copy(alpha = 0.1f + r.nextFloat() * 0.12f),
                    radius = size.height * (1.2f + r.nextFloat() * 2.4f) / 120f,
                    center = Offset(x, y),
                )
            }
            // Darker tint over the lower half...
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Transparent, Color(t2).copy(alpha = 0.22f)),
                    startY = cy,
                    endY = cy + ry * 0.55f,
                ),
                topLeft = Offset(cx - rx, cy),
                size = Size(rx * 2f, ry),
            )
            // ...and a soft white highlight near the top.
            drawOval(
                color = Color.White.copy(alpha = 0.28f),
                topLeft = Offset(cx - rx * 0.36f, cy - ry * 0.44f),
                size = Size(rx * 0.42f, ry * 0.18f),
            )
        }
    }
}
