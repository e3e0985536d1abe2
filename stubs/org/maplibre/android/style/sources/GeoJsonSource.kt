// Stand-in for MapLibre Android's sources (org.maplibre.android.style.sources): in the real library a
// source feeds MapLibre's native engine, a renderer built for Android that cannot run under
// Robolectric. Here a GeoJSON source keeps the features the code sets, which the map's
// queryRenderedFeatures reads.
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

/**
 * setGeoJson keeps the collection as given for featureCollection to return; MapLibre's
 * GeoJsonSource has no such getter.
 */
open class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    var featureCollection: FeatureCollection? = null
        private set

    fun setGeoJson(features: FeatureCollection) { featureCollection = features }
}
