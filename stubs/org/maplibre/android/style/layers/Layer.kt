// Stand-in for MapLibre Android's style layers and their properties (org.maplibre.android.style.layers).
// The real layers are drawn by MapLibre's native engine, a renderer built for Android that cannot run
// under Robolectric. These keep their source, source layer, zoom, filter and the properties the code
// sets; "visibility" none hides a layer from the map's queryRenderedFeatures.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * Layers keep their settings as plain values for the map's queries to read; each property is
 * stored under its style-spec name with no type or range check, and a later value for the same
 * name replaces the earlier one.
 */
open class Layer(val id: String, val sourceId: String) {
    val properties = LinkedHashMap<String, Any?>()
    var sourceLayer: String? = null
    var minZoom = 0f
    var filter: Expression? = null
        @JvmName("assignFilter") set

    val isVisible get() = properties["visibility"] != Property.NONE

    fun setFilter(expression: Expression) { filter = expression }
    fun setProperties(vararg values: PropertyValue<*>) { values.forEach { properties[it.name] = it.value } }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class PropertyValue<T>(val name: String, val value: T)

object Property {
    const val VISIBLE = "visible"
    const val NONE = "none"
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
    const val ICON_ROTATION_ALIGNMENT_MAP = "map"
    const val ICON_PITCH_ALIGNMENT_MAP = "map"
}

/** One factory per style property the app sets; the value is kept as given (number, colour, text or expression). */
object PropertyFactory {
    private fun <T> p(name: String, value: T) = PropertyValue(name, value)
    @JvmStatic fun visibility(v: String) = p("visibility", v)
    @JvmStatic fun lineColor(v: Int) = p("line-color", v)
    @JvmStatic fun lineWidth(v: Float) = p("line-width", v)
    @JvmStatic fun lineOpacity(v: Float) = p("line-opacity", v)
    @JvmStatic fun lineCap(v: String) = p("line-cap", v)
    @JvmStatic fun lineJoin(v: String) = p("line-join", v)
    @JvmStatic fun circleRadius(v: Float) = p("circle-radius", v)
    @JvmStatic fun circleColor(v: Int) = p("circle-color", v)
    @JvmStatic fun circleColor(v: Expression) = p("circle-color", v)
    @JvmStatic fun circleStrokeColor(v: Int) = p("circle-stroke-color", v)
    @JvmStatic fun circleStrokeWidth(v: Float) = p("circle-stroke-width", v)
    @JvmStatic fun iconImage(v: String) = p("icon-image", v)
    @JvmStatic fun iconImage(v: Expression) = p("icon-image", v)
    @JvmStatic fun iconSize(v: Float) = p("icon-size", v)
    @JvmStatic fun iconRotate(v: Expression) = p("icon-rotate", v)
    @JvmStatic fun iconAllowOverlap(v: Boolean) = p("icon-allow-overlap", v)
    @JvmStatic fun iconIgnorePlacement(v: Boolean) = p("icon-ignore-placement", v)
    @JvmStatic fun iconRotationAlignment(v: String) = p("icon-rotation-alignment", v)
    @JvmStatic fun iconPitchAlignment(v: String) = p("icon-pitch-alignment", v)
    @JvmStatic fun textField(v: Expression) = p("text-field", v)
    @JvmStatic fun textFont(v: Array<String>) = p("text-font", v)
    @JvmStatic fun textSize(v: Float) = p("text-size", v)
    @JvmStatic fun textOffset(v: Array<Float>) = p("text-offset", v)
    @JvmStatic fun textColor(v: Int) = p("text-color", v)
    @JvmStatic fun textHaloColor(v: Int) = p("text-halo-color", v)
    @JvmStatic fun textHaloWidth(v: Float) = p("text-halo-width", v)
    @JvmStatic fun textAllowOverlap(v: Boolean) = p("text-allow-overlap", v)
}
