/*
 * eyeY is cy minus 0.18·ry: cy 100, ry 50 gives 91.
 */
package app.evravik.ui.stone

/**
 * rx/ry = semi-assi; cx/cy = centro.
 */
data class StoneLayout(val rx: Float, val ry: Float, val cx: Float, val cy: Float) {
    val eyeY: Float get() = cy - ry * 0.18f
}
