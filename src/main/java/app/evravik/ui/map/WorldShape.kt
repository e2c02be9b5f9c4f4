package app.evravik.ui.map

import android.content.Context
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The coastlines, from `assets/land.json`: an array of rings, each a list of [lon, lat] pairs,
 * flattened here into one float array per ring. Loaded once and cached.
 */
object WorldShape {

    /**
     * Volatile so the unlocked read in load sees a list that another thread fully built and
     * published.
     */
    @Volatile private var rings: List<FloatArray>? = null

    fun load(context: Context): List<FloatArray> {
        rings?.let { return it }
        synchronized(this) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            rings?.let { return it }
            val json = Json.parseToJsonElement(
                context.assets.open("land.json").bufferedReader().use { it.readText() }
            )
            val loaded = json.jsonArray.map { ring ->
                val arr = ring.jsonArray
                // Two floats per pair, longitude first: [[10,20],[30,40]] becomes [10,20,30,40].
                FloatArray(arr.size * 2) { i ->
                    val pair = arr[i / 2].jsonArray
                    pair[i % 2].jsonPrimitive.double.toFloat()
                }
            }
            rings = loaded
            return loaded
        }
    }
}

/** Fill every ring of [rings] that has something on screen, in [land]. */
internal fun DrawScope.drawLand(rings: List<FloatArray>, view: View, land: Color) {
    // Cull band: a ring is skipped when none of its vertices falls inside it, so reach slightly
    // past the canvas edge before calling a ring invisible.
    val band = Rect(-50f, -50f, size.width + 50f, size.height + 50f)
    for (ring in rings) {
        val path = Path()
        var anyVisible = false
        var i = 0
        // Stride of two, longitude at i and latitude at i+1; a trailing odd float is ignored.
        while (i + 1 < ring.size) {
            val p = view.project(lat = ring[i + 1].toDouble(), lon = ring[i].toDouble(), size)
            // The first vertex starts the outline, and close() later joins the last vertex back to
            // it.
            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            if (band.contains(p)) anyVisible = true
            i += 2
        }
        path.close()
        // Rings longer than CULL_RING_FLOATS are drawn even with no vertex in the band.
        if (anyVisible || ring.size > CULL_RING_FLOATS) drawPath(path, land)
    }
}

/** Rings with more floats than this are never culled. */
private const val CULL_RING_FLOATS = 200

/** The regional-indicator flag for an ISO-3166 code ("PT" → "🇵🇹") — composed, not looked up. */
fun flag(code: String): String {
    // Any code that is not exactly two characters is returned unchanged.
    if (code.length != 2) return code
    // "pt" becomes "PT"; 'P' - 'A' = 15 gives code point 0x1F1E6 + 15.
    return code.uppercase().map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }
        .joinToString("")
}
