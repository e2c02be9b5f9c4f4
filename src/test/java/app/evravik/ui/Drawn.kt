package app.evravik.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.util.DisplayMetrics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap

/**
 * Robolectric's legacy bitmap with the colour-space form of createBitmap that Compose's vector
 * icons make their cache with (legacy graphics lack it, and the window could not be drawn).
 */
@Implements(Bitmap::class)
class ColorSpaceBitmap : ShadowLegacyBitmap() {
    companion object {
        @JvmStatic @Implementation
        fun createBitmap(display: DisplayMetrics?, width: Int, height: Int, config: Bitmap.Config, hasAlpha: Boolean, colorSpace: ColorSpace): Bitmap =
            Bitmap.createBitmap(width, height, config, hasAlpha, colorSpace)
    }
}

/** A rectangle or path drawn on the window: its colour and the part of it left visible by the clips, in window pixels. */
class Drawn(val color: Int, val visible: RectF)

/** What the activity's window draws, in legacy graphics too: rectangles and paths as the clips leave them. */
fun Activity.drawn(): List<Drawn> {
    val view = window.decorView
    val found = mutableListOf<Drawn>()
    // Each saved state: the translation and the clip, in window pixels.
    val states = ArrayDeque(listOf(floatArrayOf(0f, 0f, 0f, 0f, view.width.toFloat(), view.height.toFloat())))
    val canvas = object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
        private val top get() = states.last()
        private fun record(r: RectF, p: Paint) {
            r.offset(top[0], top[1])
            if (r.intersect(top[2], top[3], top[4], top[5])) found += Drawn(p.color, r)
        }
        override fun save(): Int { states.addLast(top.copyOf()); return super.save() }
        override fun saveLayer(l: Float, t: Float, r: Float, b: Float, p: Paint?): Int { states.addLast(top.copyOf()); return super.saveLayer(l, t, r, b, p) }
        override fun restore() { states.removeLast(); super.restore() }
        override fun restoreToCount(count: Int) { while (states.size > maxOf(count, 1)) states.removeLast(); super.restoreToCount(count) }
        override fun translate(dx: Float, dy: Float) { top[0] += dx; top[1] += dy; super.translate(dx, dy) }
        override fun concat(m: Matrix?) {
            val v = FloatArray(9).also { m?.getValues(it) }
            translate(v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y])
        }
        override fun clipRect(l: Float, t: Float, r: Float, b: Float): Boolean {
            val c = RectF(l + top[0], t + top[1], r + top[0], b + top[1])
            if (!c.intersect(top[2], top[3], top[4], top[5])) c.set(0f, 0f, 0f, 0f)
            top[2] = c.left; top[3] = c.top; top[4] = c.right; top[5] = c.bottom
            return super.clipRect(l, t, r, b)
        }
        override fun clipRect(l: Int, t: Int, r: Int, b: Int) = clipRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat())
        override fun clipRect(r: RectF) = clipRect(r.left, r.top, r.right, r.bottom)
        override fun clipRect(r: Rect) = clipRect(r.left, r.top, r.right, r.bottom)
        // Views clip their children with an intersection.
        override fun clipRect(l: Float, t: Float, r: Float, b: Float, op: Region.Op) = clipRect(l, t, r, b)
        override fun clipPath(path: Path) = RectF().let { path.computeBounds(it, true); clipRect(it.left, it.top, it.right, it.bottom) }
        override fun drawRect(l: Float, t: Float, r: Float, b: Float, p: Paint) = record(RectF(l, t, r, b), p)
        override fun drawPath(path: Path, p: Paint) = record(RectF().also { path.computeBounds(it, true) }, p)
    }
    view.draw(canvas)
    return found
}
