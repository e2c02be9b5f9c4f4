/*
 * Draws stylised fallen leaves in a local unit frame, choosing colour and shape from a palette.
 * leafColor and leafShapeFor use a Leaves.Palette and a Random supplied by the caller to produce
 * the inputs for drawLeafArt, so a seeded Random repeats its choices. drawLeafArt transforms the
 * canvas so that each outline lands at the given centre, angle and length, fills it with a lit
 * gradient, and then adds veins and a stalk.
 */
package app.evravik.ui.stone

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import app.evravik.domain.usecase.Leaves
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Traces the top edge rightward at -width and the bottom edge back at +width, sampling width at
 * 0..1; with n = 4 it samples 0.25, 0.5, 0.75 and 1 going out, then 0.75 down to 0.
 */
internal fun lobedOutline(n: Int, width: (Float) -> Float): Path = Path().apply {
    moveTo(-0.5f, 0f)
    for (i in 1..n) {
        val x = -0.5f + i / n.toFloat()
        lineTo(x, -width(x + 0.5f))
    }
    for (i in n - 1 downTo 0) {
        val x = -0.5f + i / n.toFloat()
        lineTo(x, width(x + 0.5f))
    }
    close()
}

// ── Paletas de otoño, cada una con su nota de vida ────────────────────────────

fun leafColor(p: Leaves.Palette, r: Random): Color {
    val amber = listOf(0xFFB8432E, 0xFFD9772B, 0xFFB59A2E, 0xFF8E4A2A, 0xFFE0A93A)
    val green = listOf(0xFF6F9A3A, 0xFF86A14A, 0xFF5E7A3F)
    val wilt = listOf(0xFF8A6A48, 0xFF9E7E52, 0xFF6E5236)
    // AUTUMN mixes in a green colour about 8% of the time and AUTUMN_GREENISH about 35%; these two
    // palettes draw an extra float from r before the pick, but GREEN and DRY do not.
    val hex = when (p) {
        Leaves.Palette.AUTUMN ->
            if (r.nextFloat() < 0.08f) green.random(r) else amber.random(r)

        Leaves.Palette.AUTUMN_GREENISH ->
            if (r.nextFloat() < 0.35f) green.random(r) else amber.random(r)

        Leaves.Palette.GREEN -> green.random(r)

        Leaves.Palette.DRY -> wilt.random(r)
    }
    return Color(hex)
}

/**
 * GREEN never yields MAPLE or CHESTNUT; every other palette can pick any LeafShape.
 */
fun leafShapeFor(p: Leaves.Palette, r: Random): LeafShape = when (p) {
    Leaves.Palette.GREEN -> listOf(LeafShape.BIRCH, LeafShape.LINDEN, LeafShape.OAK).random(r)
    else -> LeafShape.entries.random(r)
}

/** Oscurece el color multiplicando sus canales por [k]; el alfa se conserva. */
private fun darker(c: Color, k: Float) = Color(
    c.red * k, c.green * k, c.blue * k, c.alpha
)

/**
 * Clamps each channel at 1, so a factor such as 1.25 cannot overflow a channel that is already
 * bright.
 */
private fun lighter(c: Color, k: Float) = Color(
    (c.red * k).coerceAtMost(1f), (c.green * k).coerceAtMost(1f),
    (c.blue * k).coerceAtMost(1f), c.alpha
)

/**
 * [flip] escala el ancho de la hoja; negativo la muestra por el revés, más
 * oscura. [lying] la aplana contra la piedra. Con [alpha] 0 no se dibuja nada.
 */
fun DrawScope.drawLeafArt(
    shape: LeafShape, c: Offset, len: Float, deg: Float,
    color: Color, alpha: Float,
    flip: Float = 1f, lying: Boolean = false,
) {
    if (alpha <= 0f) return
    // Flip negativo = se ve el revés de la hoja, más oscuro.
    val facing = if (flip >= 0f) color else darker(color, 0.78f)
    // Al menos 12%: sin el piso la hoja formaba una raya totalmente plana
    // y se perdía sobre la veta.
    val sx = len * abs(flip).coerceAtLeast(0.12f)
    // With flip -0.05 and len 40, the floor gives sx 4.8, and lying gives sy 22.
    val sy = len * (if (lying) 0.55f else 1f)    // tendida contra la piedra
    // The veins use a deeper shade at just over half the leaf alpha, so they fade along with the
    // leaf.
    val nerve = darker(color, 0.55f).copy(alpha = alpha * 0.55f)
    // The gradient ends are given in local leaf units, so the highlight turns and stretches with
    // the transform below.
    val field = Brush.linearGradient(       // luz arriba-izquierda, sombra abajo-derecha
        listOf(
            lighter(facing, 1.25f).copy(alpha = alpha),
            facing.copy(alpha = alpha),
            darker(facing, 0.8f).copy(alpha = alpha),
        ),
        start = Offset(-0.5f, -0.4f), end = Offset(0.5f, 0.4f),
    )
    // Points are scaled first, then rotated about the origin, then moved to c; stroke widths below
    // are in the same local units and scale with the leaf.
    withTransform({
        translate(c.x, c.y); rotate(deg, Offset.Zero); scale(sx, sy, Offset.Zero)
    }) {
        when (shape) {
            LeafShape.CHESTNUT -> {
                // Palmada: foliolos alrededor de un punto, cada uno con su
                // ángulo y largo, y nervadura de pluma por foliolo.
                val hub = Offset(-0.42f, 0f)
                // Each entry is destructured into an angle and a length, and this len shadows the
                // leaf length.
                for ((ang, len) in LeafPaths.chestnut) {
                    withTransform({
                        translate(hub.x, hub.y); rotate(ang, Offset.Zero)
                    }) {
                        // The symmetric blade runs from the hub to a tip at 0.88 of the leaflet
                        // length, reaching its widest near a control offset of ±0.16.
                        val leaflet = Path().apply {
                            moveTo(0f, 0f)
                            cubicTo(0.25f * len, len * -0.16f, len * 0.7f, len * -0.12f, len * 0.88f, 0f)
                            cubicTo(len * 0.7f, len * 0.12f, 0.25f * len, len * 0.16f, 0f, 0f)
                            close()
                        }
                        drawPath(leaflet, field)
                        drawLine(
                            nerve, Offset(0.02f, 0f), Offset(len * 0.8f, 0f), 0.02f, StrokeCap.Round,
                        )
                        // Three pairs of side veins start at 0.18, 0.36 and 0.54 of the leaflet
                        // length, slanting toward the tip at a softer alpha.
                        for (i in 1 until 4) {
                            val x = i * 0.18f * len
                            drawLine(
                                nerve.copy(alpha = nerve.alpha * 0.6f),
                                Offset(x, 0f), Offset(x + 0.08f * len, -0.07f * len), 0.012f,
                            )
                            drawLine(
                                nerve.copy(alpha = nerve.alpha * 0.6f),
                                Offset(x, 0f), Offset(x + 0.08f * len, 0.07f * len), 0.012f,
                            )
                        }
                    }
                }
                // El pedúnculo que la amarraba.
                drawLine(
                    darker(color, 0.6f).copy(alpha = alpha),
                    Offset(-0.62f, 0.02f), hub, 0.03f, StrokeCap.Round,
                )
            }
            else -> {
                // Any other shape falls back to the linden outline.
                val outline = when (shape) {
                    LeafShape.MAPLE -> LeafPaths.maple
                    LeafShape.OAK -> LeafPaths.oak
                    LeafShape.BIRCH -> LeafPaths.birch
                    else -> LeafPaths.linden
                }
                // The fill is drawn first so that the rim, stalk and veins drawn afterwards stay
                // on top.
                drawPath(outline, field)
                // Orilla húmeda: un filo claro, apenas, para que se despegue del
                // grabado.
                drawPath(outline, Color.White.copy(alpha = alpha * 0.12f), style = Stroke(0.018f))
                // Rabito torcido.
                drawLine(
                    darker(color, 0.6f).copy(alpha = alpha),
                    Offset(-0.66f, 0.03f), Offset(-0.4f, 0f), 0.03f, StrokeCap.Round,
                )
                if (shape == LeafShape.MAPLE) {
                    // Cinco nervios simétricos desde un hub.
                    val hub = Offset(-0.02f, 0f)
                    for (deg in listOf(0f, 52f, 108f, -52f, -108f)) {
                        // The outer nerves at ±108° are shorter, at 0.28 against 0.38.
                        val l = if (abs(deg) > 100f) 0.28f else 0.38f
                        val rad = deg * PI.toFloat() / 180f
                        drawLine(
                            nerve, hub,
                            Offset(hub.x + cos(rad) * l, sin(rad) * l),
                            0.018f, StrokeCap.Round,
                        )
                    }
                } else {
                    // Nervio central recto, corto como en la referencia (no atraviesa).
                    drawLine(nerve, Offset(-0.4f, 0f), Offset(0.42f, 0f), 0.02f, StrokeCap.Round)
                    // Venas laterales en pares, más cortas hacia la punta.
                    val span = 0.17f
                    // Four pairs start at x -0.25, -0.08, 0.09 and 0.26, with half-heights of
                    // 0.16, 0.13, 0.10 and 0.07.
                    for (i in 0..3) {
                        val x = -0.25f + i * span
                        val h = 0.16f - i * 0.03f
                        drawLine(
                            nerve.copy(alpha = nerve.alpha * 0.7f),
                            Offset(x, 0f), Offset(x + 0.1f, -h), 0.012f, StrokeCap.Round,
                        )
                        drawLine(
                            nerve.copy(alpha = nerve.alpha * 0.7f),
                            Offset(x, 0f), Offset(x + 0.1f, h), 0.012f, StrokeCap.Round,
                        )
                    }
                }
            }
        }
    }
}
