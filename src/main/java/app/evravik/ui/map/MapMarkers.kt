/*
 * Turns journey points into map input: stops groups points by exact coordinates in time order,
 * journeyPoints makes those stops into MapPoint markers, and journeyLine gives the walked path.
 * kind picks how a MapPoint is drawn, checking label before count. Both stops and journeyLine sort
 * by at, so the pins and the line share one order.
 */
package app.evravik.ui.map

import app.evravik.data.remote.Api

/** Which marker a point becomes, and how journey points turn into map input. */
object MapMarkers {

    /** A label wins, then several stones become a count, else a single stone. */
    fun kind(p: MapPoint): Kind = when {
        // journeyPoints always sets a label, so every journey marker is LABEL; count decides only
        // for points without a label.
        p.label != null -> Kind.LABEL
        p.count >= 2 -> Kind.COUNT
        else -> Kind.STONE
    }

    /** One stop per exact place on the route, in time order. A place visited more than
     *  once keeps every visit's 1-based position and time. */
    fun stops(points: List<Api.JourneyPoint>): List<Stop> {
        val ordered = points.sortedBy { it.at }
        // Keyed by the exact Double pair, so points a hair apart stay separate stops; the linked
        // map keeps first-visit order, so stops come out ordered by their first visit.
        val groups = linkedMapOf<Pair<Double, Double>, MutableList<Pair<Int, Api.JourneyPoint>>>()
        ordered.forEachIndexed { i, p ->
            groups.getOrPut(p.lat to p.lon) { mutableListOf() }.add(i + 1 to p)
        }
        // The last 1-based position. With 5 points, the stop holding position 5 is current and the
        // one holding 1 is start. Empty input gives no stops.
        val last = ordered.size
        return groups.map { (at, pts) ->
            Stop(
                lat = at.first,
                lon = at.second,
                visits = pts.map { it.first },
                ats = pts.map { it.second.at },
                country = pts.firstNotNullOfOrNull { it.second.country },
                start = pts.any { it.first == 1 },
                current = pts.any { it.first == last },
            )
        }
    }

    /** Stops as map points: the visit count, the stop's label, and the current stop highlighted. */
    fun journeyPoints(stops: List<Stop>): List<MapPoint> = stops.map {
        MapPoint(it.lat, it.lon, count = it.visits.size, label = it.label, highlight = it.current)
    }

    /** The route behind the pins, in the order it was walked. */
    fun journeyLine(points: List<Api.JourneyPoint>): List<Pair<Double, Double>> =
        points.sortedBy { it.at }.map { it.lat to it.lon }

    fun distinct(all: List<Pair<Double, Double>>): List<Pair<Double, Double>> =
        all.distinct()

    /** The sum of the counts of the given points. */
    fun visibleTotal(points: List<MapPoint>): Int = points.sumOf { it.count }

    /** One place on the route, with every visit made to it. */
    data class Stop(
        val lat: Double,
        val lon: Double,
        /** 1-based positions along the route this stop sits at. */
        val visits: List<Int>,
        val ats: List<Long>,
        val country: String?,
        val start: Boolean,
        val current: Boolean,
    ) {
        /**
         * Visits [3] gives "3", and visits [1, 4] gives "2×".
         */
        val label: String get() = if (visits.size == 1) "${visits.single()}" else "${visits.size}×"
    }

    enum class Kind {
        /** A single stone. */
        STONE,

        /** Several stones at one place. */
        COUNT,

        /** A point with a label. */
        LABEL,
    }
}
