package app.evravik.ui.map

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * A geographic viewport: longitude and latitude ranges mapped linearly to the
 * pixels of a given [Size]. Longitude runs along x from [west] to [east],
 * latitude along y from [north] down to [south].
 */
internal data class View(
    val west: Float,
    val east: Float,
    val south: Float,
    val north: Float,
) {
    /**
     * y grows downward: north maps to 0 and south to size.height.
     */
    fun project(lat: Double, lon: Double, size: Size): Offset = Offset(
        x = ((lon - west) / (east - west) * size.width).toFloat(),
        y = ((north - lat) / (north - south) * size.height).toFloat(),
    )

    companion object {
        val WORLD = View(-180f, 180f, -60f, 85f)

        /** Points are (latitude, longitude) pairs. */
        fun around(points: List<Pair<Double, Double>>, aspect: Float): View {
            // minOf and maxOf throw on an empty list, so empty input shows the whole world
            // instead.
            if (points.isEmpty()) return WORLD
            val west = points.minOf { it.second }.toFloat()
            val east = points.maxOf { it.second }.toFloat()
            val south = points.minOf { it.first }.toFloat()
            val north = points.maxOf { it.first }.toFloat()

            // Padding around the points so they never sit on the edge.
            val pad = maxOf((east - west) * 0.25f, (north - south) * 0.25f, 3f)
            // The 3-degree floor keeps each span at least 6, even for one point, so latSpan is
            // never zero.
            val southP = south - pad
            val northP = north + pad
            val westP = west - pad
            val eastP = east + pad

            // Hold the aspect ratio by widening whichever axis is too short;
            // shrinking either would crop the points at the edge.
            val midLat = (southP + northP) / 2f
            val midLon = (westP + eastP) / 2f
            var lonSpan = eastP - westP
            var latSpan = northP - southP
            // Example: a 40 by 10 degree box at aspect 2 has ratio 4, so latSpan widens to 20
            // about the same midpoint.
            if (lonSpan / latSpan > aspect) latSpan = lonSpan / aspect else lonSpan = latSpan * aspect

            return View(
                west = midLon - lonSpan / 2f,
                east = midLon + lonSpan / 2f,
                south = midLat - latSpan / 2f,
                north = midLat + latSpan / 2f,
            )
        }
    }
}
