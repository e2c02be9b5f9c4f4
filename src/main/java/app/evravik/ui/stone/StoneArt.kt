package app.evravik.ui.stone

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import app.evravik.domain.stone.Mark
import app.evravik.domain.stone.Pt
import app.evravik.domain.stone.StoneKind
import app.evravik.domain.stone.mid
import app.evravik.domain.stone.stoneGeometry
import app.evravik.ui.theme.Gold

/** A full body for a stone grown from [seed]. [kind] picks the body through
 * [StoneKind.of]; it may be absent. */
fun stoneShape(seed: Long, kind: String? = null): StoneShape = StoneShape(stoneGeometry(StoneKind.of(kind), seed))

/**
 * Draws a stone. [glass] adds the clarity flask around it, so a bottled stone is
 * the very same creature seen through glass rather than a different drawing.
 */
@Composable
fun StoneArt(
    seed: Long,
    eye: String?,
    modifier: Modifier = Modifier,
    glass: Boolean = false,
    kind: String? = null,
) {
    val shape = remember(seed, kind) { stoneShape(seed, kind) }
    Canvas(modifier) { drawStone(shape, eye, glass) }
}

/**
 * Packed as 0xAARRGGBB; toInt keeps the low 32 bits. The copy replaces the packed alpha rather
 * than scaling it, so 0x80FFFFFF with the default alpha draws fully opaque.
 */
private fun argb(c: Long, alpha: Float = 1f): Color = Color(c.toInt()).copy(alpha = alpha)

/**
 * Draws one stone into this scope, plus an optional flask drawn about the same
 * centre.
 *
 * [pupil] tracks a gaze, [blink] closes the eyes (0 open, 1 shut), [lift] lifts
 * and squashes the body, and [spin] tips it. All default to "at rest".
 */
fun DrawScope.drawStone(
    shape: StoneShape,
    eye: String?,
    glass: Boolean,
    pupil: Offset? = null,
    blink: Float = 0f,
    lift: Float = 0f,
    spin: Float = 0f,
) {
    // The flask takes the upper portion of the well, so a glassed stone sits low within it.
    val r = minOf(size.width * 0.42f, size.height * 0.62f) * (if (glass) 0.82f else 1f)
    val ry = r * shape.squash
    val cx = size.width / 2f
    // Sit on a shared baseline so stones of different aspect read as one scale.
    val floor = size.height * (if (glass) 0.54f else 0.5f)
    // Lift moves the body up while its shadow stays put, so it reads as flying off
    // the ground rather than floating. The shadow also thins as the stone rises.
    val cy = floor - lift * ry * 1.1f
    val shadowAmt = 1f - lift * 0.45f

    // A grounding shadow, held still so a lifted stone is seen to leave it behind.
    drawOval(
        color = Color.Black.copy(alpha = 0.10f * shadowAmt),
        topLeft = Offset(cx - r * 0.9f * shadowAmt, floor + ry * 0.78f),
        size = Size(r * 1.8f * shadowAmt, ry * 0.32f),
    )

    // The body can tip: spin rotates the drawing about the body's centre.
    val center = Offset(cx, cy)
    drawContext.transform.let { t ->
        val size0 = drawContext.size
        drawContext.canvas.save()
        try {
            // The spin is in degrees, about the body's own centre. The shadow was drawn before
            // this and the flask is drawn after it, so neither tips.
            t.rotate(spin, center)
            drawBody(shape, eye, pupil, blink, cx, cy, r, ry)
        } finally {
            drawContext.canvas.restore()
            // save() forgets the transform but not the size; a stale size here would
            // leak into later draws that ask for it.
            drawContext.size = size0
        }
    }

    // The flask is drawn last so it overlays the body.
    if (glass) drawGlass(cx, floor, r, ry)
}

/** The stone itself: blob, internal detail, gaze and face. Split out so [drawStone]
 * can transform the whole of it at once when the stone spins. */
private fun DrawScope.drawBody(
    s: StoneShape,
    eye: String?,
    pupil: Offset?,
    blink: Float,
    cx: Float,
    cy: Float,
    r: Float,
    ry: Float,
) {
    // The outline, either smoothed through the midpoints of its edges or drawn as straight edges.
    val geo = s.geo
    val ringPts = geo.outline.map { at(cx, r, cy, it) }
    val path = Path()
    val n = ringPts.size
    if (geo.smooth) {
        // The smooth outline starts at the midpoint of the closing edge, and each vertex is used
        // only as a control point. The curve passes through edge midpoints, never the vertices. An
        // empty outline fails here on the index.
        val start = at(cx, r, cy, mid(geo.outline[n - 1], geo.outline[0]))
        path.moveTo(start.x, start.y)
        for (i in 0 until n) {
            val corner = ringPts[i]
            val to = at(cx, r, cy, mid(geo.outline[i], geo.outline[(i + 1) % n]))
            path.quadraticTo(corner.x, corner.y, to.x, to.y)
        }
    } else {
        path.moveTo(ringPts[0].x, ringPts[0].y)
        for (i in 1 until n) path.lineTo(ringPts[i].x, ringPts[i].y)
    }
    path.close()

    // An opening, cut out of the silhouette before it is filled.
    val hole = geo.hole
    if (hole != null) {
        val c = at(cx, r, cy, hole.c)
        path.addOval(Rect(c.x - hole.rx * r, c.y - hole.ry * r, c.x + hole.rx * r, c.y + hole.ry * r))
        // EvenOdd leaves the inner oval unfilled whichever way it winds. It is set before both the
        // fill and the clip, so no mark or gloss paints into the opening.
        path.fillType = PathFillType.EvenOdd
    }

    // The gradient centre sits up and to the left, so the light colour falls on the upper-left of
    // the body.
    drawPath(
        path,
        Brush.radialGradient(
            listOf(argb(geo.light), argb(geo.base), argb(geo.dark)),
            center = Offset(cx - r * 0.35f, cy - ry * 0.45f),
            radius = r * 1.6f,
        ),
    )

    clipPath(path) {
        // A stroke is centred on the path and the clip hides its outer half, so the width is
        // doubled to leave a visible band of w * r. For example, w 0.05 and r 100 give a 10px
        // stroke and a 5px rind.
        geo.rind?.let { (color, w) ->
            drawPath(path, argb(color, 0.92f), style = Stroke(width = w * r * 2f))
        }
        for (m in geo.marks) {
            when (m) {
                is Mark.Dot ->
                    drawCircle(argb(m.color, m.alpha), radius = m.r * r, center = at(cx, r, cy, m.c))
                is Mark.Line -> {
                    val l = Path()
                    val p0 = at(cx, r, cy, m.points[0])
                    l.moveTo(p0.x, p0.y)
                    for (p in m.points.drop(1)) {
                        val pp = at(cx, r, cy, p)
                        l.lineTo(pp.x, pp.y)
                    }
                    drawPath(
                        l,
                        argb(m.color, m.alpha),
                        style = Stroke(width = m.width * r, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        }
        for (h in geo.gloss) {
            val c = at(cx, r, cy, h.c)
            drawOval(
                Color.White.copy(alpha = h.alpha),
                topLeft = Offset(c.x - h.rx * r, c.y - h.ry * r),
                size = Size(h.rx * r * 2f, h.ry * r * 2f),
            )
        }
        // The rim straddles the opening's edge, but the clip excludes the opening, so only the
        // half on the body shows.
        if (hole != null) {
            val c = at(cx, r, cy, hole.c)
            drawOval(
                argb(geo.dark, 0.6f),
                topLeft = Offset(c.x - hole.rx * r, c.y - hole.ry * r),
                size = Size(hole.rx * r * 2f, hole.ry * r * 2f),
                style = Stroke(width = r * 0.035f),
            )
        }
    }

    if (eye != null) drawEyes(eye, pupil ?: s.pupil, blink, cx, cy - ry * 0.18f, r, ry)
}

/**
 * Both axes are scaled by r; ry is not applied to geometry points here.
 */
private fun at(cx: Float, scale: Float, cy: Float, pt: Pt): Offset =
    Offset(cx + pt.x * scale, cy + pt.y * scale)

/**
 * One eye that can blink and follow a gaze. [ring] draws a coloured rim (the
 * founder's gold) instead of the default one.
 */
private fun DrawScope.eyeBall(center: Offset, r: Float, pupil: Offset, blink: Float, ring: Color? = null) {
    val open = 1f - blink.coerceIn(0f, 1f)
    val rim = ring ?: Color(0xFF222222)
    // A coloured ring gets a heavier rim than the default one.
    val rimW = r * (if (ring != null) 0.24f else 0.08f)
    // A nearly shut eye is drawn as a rounded slit in the rim colour.
    if (open < 0.12f) {
        drawLine(
            rim,
            center - Offset(r, 0f),
            center + Offset(r, 0f),
            strokeWidth = rimW * 1.4f,
            cap = StrokeCap.Round,
        )
        return
    }
    // Closing an eye is scaling it down about its own centre, which reads as a
    // blink rather than the eye being erased.
    drawContext.transform.let { t ->
        val sz = drawContext.size
        drawContext.canvas.save()
        try {
            // Only the height is scaled, so the iris offset and highlight flatten with the eye.
            t.scale(1f, open, center)
            drawCircle(Color.White, radius = r, center = center)
            // The pupil is measured in eye radii. At (1, 0) the iris centre sits on the rim.
            val iris = center + Offset(pupil.x * r, pupil.y * r)
            drawCircle(Color(0xFF111111), radius = r * 0.52f, center = iris)
            // A small highlight stops a full eye from reading as a sphere with no light in it.
            drawCircle(Color.White, radius = r * 0.14f, center = iris + Offset(-r * 0.15f, -r * 0.18f))
            // The rim is drawn last so it covers the edge of the white and any iris near it.
            drawCircle(rim, radius = r, center = center, style = Stroke(width = rimW))
        } finally {
            drawContext.canvas.restore()
            // save() forgets the transform but not the size; a stale size here would
            // leak into later draws that ask for it.
            drawContext.size = sz
        }
    }
}

private fun DrawScope.drawEyes(eye: String, pupil: Offset, blink: Float, cx: Float, ey: Float, r: Float, ry: Float) {
    // An eye string matching no arm draws no eyes. "sleepy" ignores both pupil and blink.
    when (eye) {
        // Worn-out eyes read from resting half-shut, so this arm is its own shape
        // rather than the open eye scaled down.
        "sleepy" ->
            for (x in listOf(cx - r * 0.26f, cx + r * 0.26f)) {
                val w = r * 0.13f
                drawArc(
                    Color(0xFF222222),
                    startAngle = 20f,
                    sweepAngle = 140f,
                    useCenter = false,
                    topLeft = Offset(x - w, ey - w),
                    size = Size(w * 2f, w * 2f),
                    style = Stroke(width = w * 0.22f, cap = StrokeCap.Round),
                )
            }
        "wobbly", "founder" -> {
            val er = r * 0.15f
            // A founder's eyes get a gold ring.
            val ring = if (eye == "founder") Gold else null
            eyeBall(Offset(cx - r * 0.26f, ey), er, pupil, blink, ring)
            eyeBall(Offset(cx + r * 0.26f, ey), er, pupil, blink, ring)
        }
        // Three eyes: two at the sides and a raised one between them.
        "three" -> {
            val er = r * 0.13f
            eyeBall(Offset(cx - r * 0.36f, ey), er, pupil, blink)
            // The middle eye is raised by 0.14 ry.
            eyeBall(Offset(cx, ey - ry * 0.14f), er, pupil, blink)
            eyeBall(Offset(cx + r * 0.36f, ey), er, pupil, blink)
        }
    }
}

/**
 * The clarity flask, drawn in front so the stone reads as the one bottled.
 */
private fun DrawScope.drawGlass(cx: Float, floor: Float, r: Float, ry: Float) {
    val pad = size.height * 0.02f
    // The lip sits under the flask's bottom edge.
    val lip = ry * 0.16f
    // This clamp keeps the lip's lower edge at least pad above the canvas bottom, and then bottom
    // is moved up by the lip's height.
    val bottom = minOf(floor + ry * 1.12f + lip, size.height - pad) - lip
    // The top is clamped to pad, so on a short canvas the flask is shorter rather than cut off.
    val top = maxOf(bottom - ry * 2.5f, pad)
    // The width is capped to leave pad on each side.
    val w = minOf(r * 2.3f, size.width - pad * 2)
    val left = cx - w / 2f
    val h = bottom - top
    val body = Color(0xFF90B4C8)

    // The lip is 6% wider than the flask and stays centred, overhanging 3% on each side.
    drawRoundRect(
        Color(0xFF6B5D4B),
        topLeft = Offset(left - w * 0.03f, bottom),
        size = Size(w * 1.06f, lip),
        cornerRadius = CornerRadius(lip * 0.3f),
    )
    val corner = CornerRadius(w * 0.08f)
    drawRoundRect(
        body.copy(alpha = 0.16f),
        topLeft = Offset(left, top),
        size = Size(w, h),
        cornerRadius = corner,
    )
    // The outline is drawn after the translucent fill so it stays crisp on top.
    drawRoundRect(
        body.copy(alpha = 0.75f),
        topLeft = Offset(left, top),
        size = Size(w, h),
        cornerRadius = corner,
        style = Stroke(width = r * 0.022f),
    )
    drawLine(
        Color.White.copy(alpha = 0.60f),
        Offset(left + w * 0.10f, top + h * 0.38f),
        Offset(left + w * 0.30f, top + h * 0.10f),
        strokeWidth = r * 0.030f,
        cap = StrokeCap.Round,
    )
    drawLine(
        Color.White.copy(alpha = 0.35f),
        Offset(left + w * 0.16f, top + h * 0.55f),
        Offset(left + w * 0.44f, top + h * 0.14f),
        strokeWidth = r * 0.018f,
        cap = StrokeCap.Round,
    )
}
