// Stand-in for MapLibre Android's camera classes (org.maplibre.android.camera): the real library's map
// engine is native code built for Android (a renderer) that cannot run under Robolectric. Here a camera
// position is a plain value and an update computes the next position from the map's view size.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.ln
import kotlin.math.min

/**
 * Camera positions are plain values and updates apply with no animation, each reading the map's
 * current position and projection.
 */
data class CameraPosition(
    val target: LatLng?,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
    val padding: DoubleArray?,
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        private var padding: DoubleArray? = null
        fun target(t: LatLng?) = apply { target = t }
        fun zoom(z: Double) = apply { zoom = z }
        fun tilt(t: Double) = apply { tilt = t }
        fun bearing(b: Double) = apply { bearing = b }
        fun padding(left: Double, top: Double, right: Double, bottom: Double) = apply { padding = doubleArrayOf(left, top, right, bottom) }
        fun build() = CameraPosition(target, zoom, tilt, bearing, padding)
    }

    companion object {
        @JvmField val DEFAULT = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, null)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { m ->
        m.cameraPosition.copy(target = latLng, zoom = zoom)
    }

    /** Centres [bounds] in the view less the padding, at the largest zoom that shows them whole. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, left: Int, top: Int, right: Int, bottom: Int) = CameraUpdate { m ->
        val p = m.projection
        val (x0, y0) = p.world(LatLng(bounds.latitudeNorth, bounds.longitudeWest), 0.0)
        val (x1, y1) = p.world(LatLng(bounds.latitudeSouth, bounds.longitudeEast), 0.0)
        val w = (p.width - left - right).coerceAtLeast(1).toDouble()
        val h = (p.height - top - bottom).coerceAtLeast(1).toDouble()
        // Zoom is log2 of the tighter ratio of padded view size to the bounds' size in zoom-0
        // world pixels, for example a 512 px padded width over a 128 px span gives log2 4 = 2,
        // then held to 0..22.
        val zoom = (ln(min(w / (x1 - x0).coerceAtLeast(1e-9), h / (y1 - y0).coerceAtLeast(1e-9))) / ln(2.0)).coerceIn(0.0, 22.0)
        val scale = Math.pow(2.0, zoom)
        // The bounds' centre sits at the centre of the padded area, so the camera centre is shifted by
        // half the padding difference.
        val cx = (x0 + x1) / 2 * scale + (right - left) / 2.0
        val cy = (y0 + y1) / 2 * scale + (bottom - top) / 2.0
        m.cameraPosition.copy(target = p.fromWorld(cx, cy, zoom), zoom = zoom, bearing = 0.0, tilt = 0.0)
    }
}
