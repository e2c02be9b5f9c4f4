/*
 * Computes the crop camera that maps a square view of side 1 onto a w×h image. Scale comes from
 * the total rotation and zoom through minScale. toImage inverts that camera, and clamp normalises
 * a state and limits its pan. outputSide and ops turn a state into a render size and transform
 * operands. A state should pass through clamp before rendering so that zoom, fine and pan are in
 * range.
 */
package app.evravik.domain.photo

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Pure crop math, independent of Android (unit-testable). A crop (de)composes into
 *  `quarter` (exact 90° turns) + a ±15° fine turn + zoom + pan, and the pan is measured in
 *  view space as a fraction of the square's side. */
object PhotoCrop {
    const val MAX_FINE = 15f
    const val MAX_ZOOM = 8f

    private fun rad(deg: Float) = deg * PI.toFloat() / 180f

    /** Minimum scale so the rotated (w,h) image still covers the square viewport at zoom 1
     *  (cover-fit at every angle — no wedges). */
    fun minScale(w: Int, h: Int, degrees: Float): Float {
        val r = rad(degrees)
        // The view square rotated into image space spans |cos|+|sin| on each axis, and that span
        // must fit the shorter side; for 4000×3000 this gives 1/3000 at 0° and about 1.414/3000 at
        // 45°.
        return (abs(cos(r)) + abs(sin(r))) / minOf(w, h)
    }

    fun scale(w: Int, h: Int, s: CropState): Float = minScale(w, h, s.degrees) * s.zoom

    /** Inverse camera (view → image pixels); `(vx,vy)` view coordinates relative to the
     *  view centre. */
    fun toImage(w: Int, h: Int, s: CropState, vx: Float, vy: Float): Pair<Float, Float> {
        val r = rad(s.degrees)
        val c = cos(r)
        val sn = sin(r)
        val sc = scale(w, h, s)
        // The pan is removed first, then the point is rotated by minus the angle and divided by
        // the scale; the view centre with zero pan maps to (w/2, h/2).
        val dx = vx - s.panX
        val dy = vy - s.panY
        return Pair((dx * c + dy * sn) / sc + w / 2f, (-dx * sn + dy * c) / sc + h / 2f)
    }

    /** Clamp so the rotated photo still covers the frame (no wedges at any angle). Normalises
     *  `quarter`/`fine`/`zoom` into range as a side effect. */
    fun clamp(w: Int, h: Int, s: CropState): CropState {
        val q = (((s.quarter % 4) + 4) % 4)
        val zoom = s.zoom.coerceIn(1f, MAX_ZOOM)
        val fine = s.fine.coerceIn(-MAX_FINE, MAX_FINE)
        val t = s.copy(quarter = q, fine = fine, zoom = zoom)
        val r = rad(t.degrees)
        val c = cos(r)
        val sn = sin(r)
        val sc = scale(w, h, t)
        val m = (abs(c) + abs(sn)) / 2f
        // Pan is limited along the image's own axes; for 4000×3000 at 0° and zoom 1, maxX is 1/6
        // and maxY is 0.
        val maxX = (w * sc / 2f - m).coerceAtLeast(0f)
        val maxY = (h * sc / 2f - m).coerceAtLeast(0f)
        val u = (t.panX * c + t.panY * sn).coerceIn(-maxX, maxX)
        val v = (-t.panX * sn + t.panY * c).coerceIn(-maxY, maxY)
        return t.copy(panX = u * c - v * sn, panY = u * sn + v * c)
    }

    /** Square output side (pixels): the crop's side measured in image pixels, clipped to
     *  1..[maxSide]. */
    fun outputSide(w: Int, h: Int, s: CropState, maxSide: Int): Int {
        val inner = (1f / scale(w, h, s)).roundToInt()
        return inner.coerceIn(1, maxSide)
    }

    /** Transform operands for rendering the crop into a square of `side` pixels. */
    data class Ops(val tx: Float, val ty: Float, val degrees: Float, val scale: Float, val ix: Float, val iy: Float)

    fun ops(w: Int, h: Int, s: CropState, side: Float): Ops = Ops(
        tx = s.panX * side + side / 2f, ty = s.panY * side + side / 2f,
        degrees = s.degrees, scale = scale(w, h, s) * side,
        ix = -w / 2f, iy = -h / 2f,
    )
}
