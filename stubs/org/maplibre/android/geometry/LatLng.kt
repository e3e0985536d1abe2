// Stand-in for MapLibre Android's geometry classes (org.maplibre.android.geometry): the real ones ship
// in the MapLibre Android library, whose native map engine (a renderer built for Android) cannot run
// under Robolectric. Plain values with the members the app calls.
package org.maplibre.android.geometry

/**
 * Accepts any values, unlike MapLibre's LatLng, which throws IllegalArgumentException for NaN or a
 * latitude outside -90..90.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()
        fun includes(list: List<LatLng>) = apply { points += list }
        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from less than 2 points" }
            return from(points.maxOf { it.latitude }, points.maxOf { it.longitude }, points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
