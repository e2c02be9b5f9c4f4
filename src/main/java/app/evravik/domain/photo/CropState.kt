/*
 * Holds the free-crop editor's rotation, zoom and pan as one immutable value.
 */
package app.evravik.domain.photo

/** State of the free-crop editor. */
data class CropState(
    val quarter: Int = 0,    // discrete 90° steps, 0..3
    val fine: Float = 0f,    // fine rotation in degrees
    val zoom: Float = 1f,    // multiplier; 1 = cover-fit of the rotated image
    val panX: Float = 0f,    // pan offset in view space, as a fraction of the square's side
    val panY: Float = 0f,
) {
    /**
     * Total rotation, so quarter 1 with fine -5 gives 85 degrees.
     */
    val degrees: Float get() = quarter * 90f + fine
}
