// Stand-in for MapLibre Android's MapLibreMap and its helpers (UiSettings, Projection, VisibleRegion).
// The real map is driven by MapLibre's native engine, a renderer built for Android that cannot run under
// Robolectric. This map keeps what the code sets (camera, style with its sources, layers and images)
// and calls the code's listeners: camera move start and idle on every camera change, clicks and long
// clicks from the MapView's touches. The projection is plain Web Mercator (512 px tiles, north up).
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Holds the camera, style and listeners in plain fields and runs every change synchronously on the
 * caller's thread: moveCamera and animateCamera call the move-started listeners, set the position,
 * then call the idle listeners before returning, while clicks, long clicks and pans come only from
 * MapView's touch handling.
 */
class MapLibreMap internal constructor(private val view: MapView) {
    val uiSettings = UiSettings()
    val projection = Projection(this, view)
    var cameraPosition: CameraPosition = CameraPosition.DEFAULT
        private set
    var style: Style? = null
        private set

    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()

    fun addOnMapClickListener(l: OnMapClickListener) { clickListeners += l }
    fun addOnMapLongClickListener(l: OnMapLongClickListener) { longClickListeners += l }
    fun addOnCameraMoveStartedListener(l: OnCameraMoveStartedListener) { moveStartedListeners += l }
    fun addOnCameraIdleListener(l: OnCameraIdleListener) { idleListeners += l }

    /** The style is kept as given and reported loaded at once (nothing is fetched). */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        val s = Style(builder.uri)
        style = s
        callback?.onStyleLoaded(s)
    }

    fun moveCamera(update: CameraUpdate) = setCamera(update.getCameraPosition(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)

    /** No animation frames: the camera reaches its end position at once. */
    fun animateCamera(update: CameraUpdate, durationMs: Int = 300) = moveCamera(update)

    /** Features of the point layers [layerIds] drawn within 24 px of [screen], topmost layer first. */
    fun queryRenderedFeatures(screen: PointF, vararg layerIds: String): List<Feature> {
        val s = style ?: return emptyList()
        return layerIds.mapNotNull { s.getLayer(it) }.filter { it.isVisible }.reversed().flatMap { layer ->
            (s.getSource(layer.sourceId) as? GeoJsonSource)?.featureCollection?.features().orEmpty().filter { f ->
                val p = f.geometry() as? Point ?: return@filter false
                val at = projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
                hypot((at.x - screen.x).toDouble(), (at.y - screen.y).toDouble()) <= 24.0
            }
        }
    }

    internal fun click(screen: PointF, long: Boolean): Boolean {
        val latLng = projection.fromScreenLocation(screen)
        return if (long) longClickListeners.any { it.onMapLongClick(latLng) } else clickListeners.any { it.onMapClick(latLng) }
    }

    internal fun pan(dx: Float, dy: Float, first: Boolean) {
        val c = cameraPosition
        val (x, y) = projection.world(c.target ?: LatLng(0.0, 0.0), c.zoom)
        if (first) moveStartedListeners.forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE) }
        cameraPosition = c.copy(target = projection.fromWorld(x + dx, y + dy, c.zoom))
    }

    internal fun cameraIdle() = idleListeners.forEach { it.onCameraIdle() }

    private fun setCamera(position: CameraPosition, reason: Int) {
        moveStartedListeners.forEach { it.onCameraMoveStarted(reason) }
        cameraPosition = position
        cameraIdle()
    }

    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
        }
    }
}

class UiSettings {
    var isCompassEnabled = true
    val attributionMargins = IntArray(4)
    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) {
        intArrayOf(left, top, right, bottom).copyInto(attributionMargins)
    }
}

class VisibleRegion(val latLngBounds: LatLngBounds)

class Projection internal constructor(private val map: MapLibreMap, private val view: MapView) {
    /** Before layout the view has no size: a 512 px square stands for it. */
    val width get() = view.width.takeIf { it > 0 } ?: 512
    val height get() = view.height.takeIf { it > 0 } ?: 512

    val visibleRegion: VisibleRegion
        get() {
            val nw = fromScreenLocation(PointF(0f, 0f))
            val se = fromScreenLocation(PointF(width.toFloat(), height.toFloat()))
            return VisibleRegion(LatLngBounds.from(nw.latitude, se.longitude, se.latitude, nw.longitude))
        }

    /**
     * Ignores the camera's bearing, tilt and padding, which MapLibre's projection takes into
     * account: screen x and y are world-pixel offsets from the camera target, which sits at the
     * view's centre.
     */
    fun toScreenLocation(latLng: LatLng): PointF {
        val c = map.cameraPosition
        val (cx, cy) = world(c.target ?: LatLng(0.0, 0.0), c.zoom)
        val (x, y) = world(latLng, c.zoom)
        return PointF((x - cx + width / 2.0).toFloat(), (y - cy + height / 2.0).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val c = map.cameraPosition
        val (cx, cy) = world(c.target ?: LatLng(0.0, 0.0), c.zoom)
        return fromWorld(cx + point.x - width / 2.0, cy + point.y - height / 2.0, c.zoom)
    }

    /** Web Mercator pixel coordinates of [latLng] at [zoom]. */
    fun world(latLng: LatLng, zoom: Double): Pair<Double, Double> {
        val size = 512 * Math.pow(2.0, zoom)
        val lat = Math.toRadians(latLng.latitude.coerceIn(-85.0511, 85.0511))
        return (latLng.longitude + 180) / 360 * size to (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * size
    }

    fun fromWorld(x: Double, y: Double, zoom: Double): LatLng {
        val size = 512 * Math.pow(2.0, zoom)
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y / size)))), x / size * 360 - 180)
    }
}
