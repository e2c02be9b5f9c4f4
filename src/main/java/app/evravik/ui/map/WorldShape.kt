package app.evravik.ui.map

import android.content.Context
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
