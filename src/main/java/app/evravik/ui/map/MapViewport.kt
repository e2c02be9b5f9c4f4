/*
 * Zoom and pan are Compose state, so readers recompose when either changes; every mutator except
 * reset routes pan through clamp, which does nothing until area is set.
 */
package app.evravik.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/** Map view state: zoom + pan over a zoomable/pannable area. */
class MapViewport(initialZoom: Float = MIN, initialPan: Offset = Offset.Zero) {
    var zoom by mutableStateOf(initialZoom)
        private set
    var pan by mutableStateOf(initialPan)
        private set
    var area: Size = Size.Zero

    /** Keeps the map filling the viewport — no empty space beyond its edges. */
    fun clamp(p: Offset, z: Float = zoom): Offset =
        if (area == Size.Zero) p
        else Offset(
            p.x.coerceIn(area.width - area.width * z, 0f),
            p.y.coerceIn(area.height - area.height * z, 0f)
        )

    /** Zooms around the centroid, keeping the map point under it in place, then applies the drag. */
    fun transform(centroid: Offset, drag: Offset, factor: Float) {
        val newZoom = (zoom * factor).coerceIn(MIN, MAX)
        // Uses the old zoom, so zoom must be assigned only after pan. E.g. zoom 2, pan 0, centroid
        // 100, factor 2 gives map point 50 and pan 100 − 50·4 = −100 before drag and clamping.
        val pointUnderFinger = (centroid - pan) / zoom
        pan = clamp(centroid + drag - pointUnderFinger * newZoom, newZoom)
        zoom = newZoom
    }

    /**
     * Clamps against the current zoom, leaving zoom unchanged.
     */
    fun moveTo(p: Offset) { pan = clamp(p) }

    fun set(z: Float, p: Offset) {
        // Zoom is coerced first, so clamp works from the limited value.
        zoom = z.coerceIn(MIN, MAX); pan = clamp(p, zoom)
    }

    fun reset() { zoom = MIN; pan = Offset.Zero }

    companion object {
        const val MIN = 1f
        const val MAX = 12f
    }
}
