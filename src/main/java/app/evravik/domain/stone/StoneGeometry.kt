package app.evravik.domain.stone

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The data-only description of a stone: outline, palette and drawn details.
 */
class StoneGeometry(
    val kind: StoneKind,
    /** Seed the stone was generated from. */
    val seed: Long,
    /** Closed body outline (perimeter points). */
    val outline: List<Pt>,
    /**
     * True when the outline is drawn as a smooth curve; false when it is
     * drawn as a polygon.
     */
    val smooth: Boolean,
    /** Vertical squash factor. */
    val squash: Float,
    /** Palette. */
    val light: Long,
    val base: Long,
    val dark: Long,
    /** Drawn details (dots and lines). */
    val marks: List<Mark>,
    /** Highlight ovals. */
    val gloss: List<Gloss>,
    /** Optional outer band: color + inset. */
    val rind: Pair<Long, Float>?,
    /** Per-kind character. */
    val hole: Hole?,
    val pupil: Pt,
)

/** A point in the stone's unit space. */
data class Pt(val x: Float, val y: Float)

/**
 * Deterministic per kind. PEBBLE gives 1 * 7919 + 42 = 7961, and GRANITE gives 2 * 7919 + 42 =
 * 15880.
 */
fun showcaseSeed(kind: StoneKind): Long = (kind.ordinal + 1) * 7919L + 42L

/** Multiply an ARGB color's RGB channels by a factor, clamping each channel to 0..255. */
private fun tint(c: Long, f: Float): Long {
    // The product is truncated, then clamped. For example, 0xD4 (212) * 1.07 = 226.84 becomes 226,
    // and 250 * 1.07 clamps to 255.
    fun ch(shift: Int): Long = ((((c shr shift) and 0xFF) * f).toInt().coerceIn(0, 255).toLong()) shl shift
    // The alpha byte is masked through untouched, so only RGB is scaled.
    return (c and 0xFF000000L) or ch(16) or ch(8) or ch(0)
}

private fun Random.frange(lo: Float, hi: Float): Float = lo + nextFloat() * (hi - lo)

/** [n] points around an ellipse squashed by [y], each at radius r(i), starting at angle [phase]. */
private fun ring(n: Int, y: Float, r: (Int) -> Float, phase: Float = 0f): List<Pt> =
    List(n) { i ->
        val a = 2 * PI * i / n + phase
        val rad = r(i).toDouble()
        Pt((cos(a) * rad).toFloat(), (sin(a) * y * rad).toFloat())
    }

/** Rejection-sample a point inside a disc of radius [margin], then squash its y. */
private fun Random.inBlob(y: Float, margin: Float = 0.92f): Pt {
    // The loop ends only by acceptance. It accepts about pi*margin²/4 of tries: roughly 66% at
    // 0.92, 79% at 1 and 28% at 0.6.
    while (true) {
        val x = frange(-1f, 1f)
        val yy = frange(-1f, 1f)
        // The point is uniform in the disc before squashing, so it stays uniform inside the
        // ellipse.
        if (x * x + yy * yy <= margin * margin) return Pt(x, yy * y)
    }
}

/** A 14-point left-to-right path whose vertical drift wanders randomly. */
private fun Random.vein(y: Float): List<Pt> {
    var x = frange(-1f, -0.5f)
    var yy = frange(-0.6f, 0.6f) * y
    var drift = frange(-0.6f, 0.6f)
    // Always builds all 14 points, so each call consumes 14 drift draws even when the caller keeps
    // fewer.
    return List(14) {
        drift += frange(-0.35f, 0.35f)
        val pt = Pt(x, yy)
        // x advances 13 * 0.17 = 2.21 in total, so the last point lies between 1.21 and 1.71.
        x += 0.17f; yy += 0.09f * drift
        pt
    }
}

/** A horizontal 13-point sine band across the stone at height [y], optionally tilted. */
private fun Random.band(y: Float, yScale: Float, wave: Float, tilt: Float = 0f): List<Pt> {
    val phase = frange(0f, 6.28f)
    val freq = frange(1.5f, 3f)
    val x0 = -1.1f
    return List(13) {
        // This spans -1.1 to 1.1 in 12 steps of about 0.183, with both ends included.
        val x = x0 + it * (2.2f / 12)
        // Only the band height is squashed by yScale. The wave amplitude and tilt are not.
        Pt(x, y * yScale + x * tilt + sin(x * freq + phase) * wave)
    }
}

/** Builds a stone's shape and markings from one random stream seeded by [seed] and the kind's ordinal. */
fun stoneGeometry(kind: StoneKind, seed: Long): StoneGeometry {
    // The ordinal multiplier gives each kind its own random stream for the same seed. PEBBLE's
    // ordinal is 0, so its stream uses the seed unchanged.
    val r = Random(seed xor (kind.ordinal * 0x9E3779B97F4A7C15uL.toLong()))
    // This single factor tints base, shade and accent alike by up to ±7%.
    val scale = r.frange(0.93f, 1.07f)
    val off = Pt(r.frange(-0.25f, 0.25f), r.frange(0f, 0.3f))
    val defaultGloss = listOf(Gloss(Pt(-0.3f, -0.5f), 0.25f, 0.08f, 0.16f))

    // Every branch draws from r in a fixed order. Adding, removing or reordering a draw changes
    // every later value, so existing seeds no longer reproduce the same stone.
    return when (kind) {
        StoneKind.PEBBLE -> {
            val y = r.frange(0.55f, 0.66f)
            val (base, shade, acc) = palette(scale, 0xFFD4CEC2L, 0xFF9E978AL, 0xFF68635AL)
            val outline = ring(12, y, { r.frange(0.95f, 1.03f) })
            val dots = List(14) {
                val p = r.inBlob(y)
                Mark.Dot(p, r.frange(0.006f, 0.016f), acc, r.frange(0.08f, 0.18f))
            }
            // The gloss height follows the squash. At y = 0.6 it sits at -0.48.
            StoneGeometry(kind, seed, outline, true, y, base, shade, acc, dots,
                listOf(Gloss(Pt(-0.3f, -0.48f * y / 0.6f), 0.32f, 0.1f, 0.22f)), null, null, off)
        }
        StoneKind.GRANITE -> {
            val y = r.frange(0.6f, 0.72f)
            val (base, shade, acc) = palette(scale, 0xFFC6BEBAL, 0xFF8F8885L, 0xFF5A5452L)
            val speck = listOf(0xFF2C2A2AL, 0xFFEFEBE5L, 0xFFB98E82L)
            val outline = ring(12, y, { r.frange(0.88f, 1.06f) })
            val dots = List(140) {
                val p = r.inBlob(y, 1f)
                Mark.Dot(p, r.frange(0.008f, 0.026f), speck[r.nextInt(3)], r.frange(0.35f, 0.8f))
            }
            StoneGeometry(kind, seed, outline, true, y, base, shade, acc, dots, defaultGloss, null, null, off)
        }
        StoneKind.BASALT -> {
            val y = r.frange(0.72f, 0.84f)
            val (base, shade, acc) = palette(scale, 0xFF80868CL, 0xFF555A60L, 0xFF2F3337L)
            val outline = ring(6, y, { r.frange(0.95f, 1.03f) })
            val cracks = List(3) {
                // The cracks sit near x = -0.45, 0 and 0.45. Their ends at ±1.1y reach past the
                // rim at ±y.
                val x0 = -0.45f + it * 0.45f + r.frange(-0.06f, 0.06f)
                Mark.Line(listOf(Pt(x0, -y * 1.1f), Pt(x0 + r.frange(-0.05f, 0.05f), y * 1.1f)),
                    0.018f, 0xFF9AA1A8L, 0.35f)
            }
            val dots = List(20) { Mark.Dot(r.inBlob(y), r.frange(0.006f, 0.014f), 0xFF1E2124L, r.frange(0.2f, 0.4f)) }
            StoneGeometry(kind, seed, outline, false, y, base, shade, acc,
                cracks + dots, listOf(Gloss(Pt(-0.35f, -0.55f * y / 0.78f), 0.22f, 0.06f, 0.14f)), null, null, off)
        }
        StoneKind.SANDSTONE -> {
            val y = r.frange(0.55f, 0.66f)
            val (base, shade, acc) = palette(scale, 0xFFDDA27EL, 0xFFB0704EL, 0xFF7E4A32L)
            val bands = List(8) {
                // Band centres run from -0.95 to 0.87 before band() scales them by y.
                val yy = -0.95f + it * 0.26f + r.frange(-0.05f, 0.05f)
                Mark.Line(r.band(yy, y, 0.025f), r.frange(0.025f, 0.06f),
                    if (it % 2 == 0) 0xFFEAC09EL else 0xFF8A4F35L, r.frange(0.25f, 0.45f))
            }
            val outline = ring(12, y, { r.frange(0.9f, 1.04f) })
            val grain = List(30) { Mark.Dot(r.inBlob(y), r.frange(0.004f, 0.01f), 0xFF5C3422L, r.frange(0.15f, 0.3f)) }
            StoneGeometry(kind, seed, outline, true, y, base, shade, acc,
                bands + grain, defaultGloss, null, null, off)
        }
        StoneKind.MARBLE -> {
            val y = r.frange(0.58f, 0.7f)
            val (base, shade, acc) = palette(scale, 0xFFFBF9F5L, 0xFFE6E2DAL, 0xFFB5AFA5L)
            val veins = List(4) {
                Mark.Line(r.vein(y), r.frange(0.01f, 0.026f), 0xFF7F858DL, r.frange(0.35f, 0.6f))
            }
            val veinsB = List(4) {
                // Only 6 points are kept, but vein() still consumes its full 14 draws.
                Mark.Line(r.vein(y).take(6), r.frange(0.005f, 0.01f), 0xFF9AA0A8L, r.frange(0.25f, 0.45f))
            }
            // The outline is drawn after the veins, so its radii come later in the stream.
            StoneGeometry(kind, seed, ring(12, y, { r.frange(0.9f, 1.05f) }), true, y, base, shade, acc,
                veins + veinsB, listOf(Gloss(Pt(-0.3f, -0.5f * y / 0.64f), 0.3f, 0.09f, 0.3f)), null, null, off)
        }
        StoneKind.FLINT -> {
            val y = r.frange(0.62f, 0.76f)
            val (base, shade, acc) = palette(scale, 0xFF7D7672L, 0xFF4B4644L, 0xFF262322L)
            val outline = ring(14, y, { r.frange(0.8f, 1.1f) })
            val glints = List(10) {
                val ang = r.frange(0f, 6.28f)
                val rad = r.frange(0.78f, 0.95f)
                Mark.Dot(Pt(cos(ang) * rad, sin(ang) * y * rad), r.frange(0.06f, 0.14f), 0xFFDAD2C2L, r.frange(0.6f, 0.9f))
            }
            StoneGeometry(kind, seed, outline, true, y, base, shade, acc, glints,
                listOf(Gloss(Pt(-0.2f, -0.35f * y / 0.7f), 0.18f, 0.06f, 0.35f)), 0xFFDAD2C2L to 0.13f, null, off)
        }
        StoneKind.SLATE -> {
            val y = r.frange(0.36f, 0.44f)
            val (base, shade, acc) = palette(scale, 0xFF8E99A4L, 0xFF5E6873L, 0xFF3A424AL)
            // The phase rotates the octagon's first vertex by up to 0.3 rad.
            val outline = ring(8, y, { r.frange(0.93f, 1.04f) }, r.frange(0f, 0.3f))
            val tilt = r.frange(-0.06f, 0.06f)
            val bands = List(6) {
                // All six bands share one tilt, so they stay parallel.
                Mark.Line(r.band(-0.8f + it * 0.32f, y, 0.004f, tilt), r.frange(0.01f, 0.02f),
                    if (it % 2 == 0) 0xFFA9B4BFL else 0xFF2E353CL, r.frange(0.3f, 0.5f))
            }
            StoneGeometry(kind, seed, outline, false, y, base, shade, acc,
                bands, listOf(Gloss(Pt(-0.35f, -0.55f * y / 0.4f * 0.7f), 0.3f, 0.04f, 0.16f)), null, null, off)
        }
        StoneKind.OBSIDIAN -> {
            val y = r.frange(0.6f, 0.72f)
            val (base, shade, acc) = palette(scale, 0xFF4E4A5CL, 0xFF1E1C22L, 0xFF08070AL)
            val sheen = List(5) {
                val c = r.inBlob(y, 0.6f)
                val rx = r.frange(0.18f, 0.4f)
                val ph = r.frange(0f, 6.28f)
                // Nine points at 0.22 rad steps cover an arc of 1.76 rad.
                val seg = List(9) { i ->
                    val a = ph + i * 0.22f
                    Pt(c.x + cos(a) * rx, c.y + sin(a) * rx * y)
                }
                Mark.Line(seg, 0.012f, 0xFFFFFFFFL, r.frange(0.1f, 0.2f))
            }
            StoneGeometry(kind, seed, ring(10, y, { r.frange(0.9f, 1.05f) }), true, y, base, shade, acc, sheen,
                listOf(
                    Gloss(Pt(-0.32f, -0.5f * y / 0.66f), 0.28f, 0.07f, 0.55f),
                    Gloss(Pt(0.45f, 0.35f * y / 0.66f), 0.12f, 0.03f, 0.25f),
                ), null, null, off)
        }
        StoneKind.HAGSTONE -> {
            val y = r.frange(0.6f, 0.7f)
            val (base, shade, acc) = palette(scale, 0xFFC9CBC0L, 0xFF909288L, 0xFF5E6058L)
            val rx = r.frange(0.18f, 0.22f)
            val hx = r.frange(0.36f, 0.42f)
            val hy = r.frange(0.28f, 0.32f)
            // ry is always 0.78 times rx.
            val hole = Hole(Pt(hx, hy * y / 0.65f), rx, 0.78f * rx)
            // These angles are fixed and use no draws. The dark and light arcs cover roughly
            // opposite halves of the rim.
            val arcs = listOf(
                Mark.Line(hole.arc(3.4f, 6.0f, 1.0f), 0.07f, 0xFF3E403AL, 0.55f),
                Mark.Line(hole.arc(0.35f, 2.8f, 1.0f), 0.05f, 0xFFFFFFFFL, 0.45f),
            )
            val outline = ring(12, y, { r.frange(0.94f, 1.04f) })
            val dots = List(16) { Mark.Dot(r.inBlob(y), r.frange(0.006f, 0.016f), acc, r.frange(0.1f, 0.22f)) }
            StoneGeometry(kind, seed, outline, true, y, base, shade, acc,
                dots + arcs, listOf(Gloss(Pt(-0.3f, -0.5f * y / 0.65f), 0.3f, 0.09f, 0.2f)), null, hole, off)
        }
        StoneKind.LAVA -> {
            val y = r.frange(0.58f, 0.72f)
            val (base, shade, acc) = palette(scale, 0xFFAA6650L, 0xFF7A4434L, 0xFF46241AL)
            // Each bubble yields two dots, the offset highlight first, so the list holds 140
            // marks.
            val bubbles = List(70) {
                val p = r.inBlob(y, 1f)
                val b = r.frange(0.014f, 0.045f)
                // shaded bubble = offset highlight dot + dark dot
                listOf(
                    Mark.Dot(Pt(p.x + b * 0.25f, p.y + b * 0.25f), b, 0xFFC98468L, 0.25f),
                    Mark.Dot(p, b, 0xFF26120CL, r.frange(0.55f, 0.85f)),
                )
            }.flatten()
            val rim = ring(13, y, { r.frange(0.86f, 1.07f) }, 0f)
            StoneGeometry(kind, seed, rim, true, y, base, shade, acc, bubbles,
                listOf(Gloss(Pt(-0.3f, -0.5f * y / 0.65f), 0.2f, 0.06f, 0.1f)), null, null, off)
        }
    }
}

private fun palette(scale: Float, base: Long, shade: Long, accent: Long): Triple<Long, Long, Long> =
    Triple(tint(base, scale), tint(shade, scale), tint(accent, scale))

/** 12 points along the hole's elliptical rim from angle [a0] to [a1]. */
private fun Hole.arc(a0: Float, a1: Float, scale: Float): List<Pt> =
    List(12) { i ->
        val a = a0 + (a1 - a0) * i / 11f
        Pt(c.x + cos(a) * rx * scale, c.y + sin(a) * ry * scale)
    }

fun mid(a: Pt, b: Pt) = Pt((a.x + b.x) / 2, (a.y + b.y) / 2)