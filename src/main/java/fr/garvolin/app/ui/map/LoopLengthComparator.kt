package fr.garvolin.app.ui.map

import fr.garvolin.app.routing.Route
import kotlin.math.abs

/** Loops sorted by how close their distance is to the target length. */
internal class LoopLengthComparator(private val settings: LoopSettings) : Comparator<Route> {
    /**
     * Target 30 km: loops of 28 and 33 km differ by 2000 and 3000 m, so 28 km sorts first.
     */
    override fun compare(a: Route, b: Route): Int = compareValues(
        abs(a.distanceMeters - settings.lengthKm * 1000.0),
        abs(b.distanceMeters - settings.lengthKm * 1000.0),
    )
}
