/*
 * Describes one leaf placement: offset, shape, color, scale and rotation; onStone defaults to
 * false.
 */
package app.evravik.ui.stone

import androidx.compose.ui.graphics.Color

data class LeafSpot(
    val dx: Float, val dy: Float, val shape: LeafShape, val color: Color,
    val scale: Float, val rot: Float, val onStone: Boolean = false,
)
