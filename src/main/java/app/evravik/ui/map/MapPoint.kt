/*
 * Marker data, built by MapMarkers.journeyPoints and classified by MapMarkers.kind.
 */
package app.evravik.ui.map

data class MapPoint(
    val lat: Double,
    val lon: Double,
    /** How many stones this marker stands for. */
    val count: Int = 1,
    val label: String? = null,
    val highlight: Boolean = false,
)
