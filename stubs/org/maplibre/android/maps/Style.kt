// Stand-in for MapLibre Android's Style (org.maplibre.android.maps.Style). The real style is loaded and
// drawn by MapLibre's native engine, a renderer built for Android that cannot run under Robolectric.
// This one keeps its URI and the sources, layers (in drawing order) and images that the code adds; the
// sources of the remote style document itself are not fetched, so only the code's own sources exist.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/**
 * A duplicate source or layer id throws IllegalStateException here, where MapLibre throws
 * CannotAddSourceException or CannotAddLayerException.
 */
class Style internal constructor(val uri: String?) {
    val sources = LinkedHashMap<String, Source>()
    val layers = mutableListOf<Layer>()
    val images = LinkedHashMap<String, Bitmap>()

    fun addSource(source: Source) {
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        check(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layers += layer
    }

    fun addImage(name: String, image: Bitmap) { images[name] = image }
    fun getSource(id: String): Source? = sources[id]
    inline fun <reified T : Source> getSourceAs(id: String): T? = getSource(id) as? T
    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    class Builder {
        var uri: String? = null
            private set
        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }
}
