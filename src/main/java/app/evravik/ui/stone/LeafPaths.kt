/*
 * Builds fixed leaf outlines once, when the object initializes. Maple and linden are traced
 * directly, oak and birch come from a width function of t passed to lobedOutline, and chestnut is
 * only angle and length pairs for separate leaflets.
 */
package app.evravik.ui.stone

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Leaf outlines in unit space around the origin; drawers center + scale them per LeafSpot. */
internal object LeafPaths {

    /** Maple: 5 pointed lobes with notches between them. */
    val maple: Path = Path().apply {
        // Sorting runs the lobes from -108° to 108°, so the outline goes around in order and each
        // notch falls between neighbouring lobes.
        val lobes = listOf(0f to 0.50f, 52f to 0.42f, 108f to 0.33f, -52f to 0.42f, -108f to 0.33f)
            .sortedBy { it.first }
        fun rot(deg: Float, r: Float): Offset {
            // Degrees to radians; the centre sits slightly left of the origin.
            val a = deg * PI.toFloat() / 180f
            val origin = Offset(-0.02f, 0f)
            return Offset(origin.x + cos(a) * r, origin.y + sin(a) * r)
        }
        val pts = mutableListOf<Offset>()
        // Start and end at mirrored base points at ±160°.
        pts.add(rot(-160f, 0.20f))
        lobes.forEachIndexed { i, (deg, r) ->
            pts.add(rot(deg - 14f, r * 0.62f))
            pts.add(rot(deg - 6f, r * 0.82f))
            // Each lobe gets five points, from the 0.62r shoulders to the full-r tip; the 0°
            // lobe's tip is (0.48, 0).
            pts.add(rot(deg, r))
            pts.add(rot(deg + 6f, r * 0.82f))
            pts.add(rot(deg + 14f, r * 0.62f))
            // The notch sits at the mean angle: between -108° and -52° it is -80° at radius 0.125.
            if (i < lobes.size - 1) pts.add(rot((deg + lobes[i + 1].first) / 2f, r * 0.38f))
        }
        pts.add(rot(160f, 0.20f))
        moveTo(pts[0].x, pts[0].y)
        pts.drop(1).forEach { lineTo(it.x, it.y) }
        close()
    }

    /** Oak: smooth lobed body with wavy, rounded lobes. */
    val oak: Path = lobedOutline(n = 40) { t ->
        (sin(PI.toFloat() * t) * 0.24f * (abs(sin(t * 14.137167f)) * 0.3f + 0.7f))
            .coerceAtLeast(0.01f)
    }

    /** Birch: tapered body; jagged alternating teeth along both edges. */
    val birch: Path = lobedOutline(n = 36) { t ->
        val tap = 1f - 0.55f * t
        // Tooth factor alternates between 1.0 and 0.84 every 1/36 of t.
        val tooth = 0.92f + 0.08f * (if ((t * 36).toInt() % 2 == 0) 1f else -1f)
        // The angle spans 0.08π to 0.93π, so the ends keep some width; tap narrows the width to
        // 0.45 at t=1.
        sin((t.coerceIn(0f, 1f) * 0.85f + 0.08f) * PI.toFloat()) * 0.30f * tap * tooth
    }

    /** Linden: heart — twin bulges on the left, point on the right. */
    val linden: Path = Path().apply {
        moveTo(-0.38f, 0f)
        // Two curves, mirrored in y, meet at the notch (-0.38, 0) and the tip (0.5, 0).
        cubicTo(-0.55f, -0.38f, 0.05f, -0.45f, 0.50f, 0f)
        cubicTo(0.05f, 0.45f, -0.55f, 0.38f, -0.38f, 0f)
        close()
    }

    /** Chestnut fan: 5 leaflets, drawn individually at these angles (deg). */
    val chestnut = listOf(-62f to 0.55f, -30f to 0.80f, 0f to 1.00f, 30f to 0.80f, 62f to 0.55f)
}
