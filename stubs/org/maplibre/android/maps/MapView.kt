// Stand-in for MapLibre Android's MapView (org.maplibre.android.maps.MapView). The real view hosts
// MapLibre's native map engine, a renderer built for Android that cannot load under Robolectric. This
// one is a plain FrameLayout that draws nothing: it hands its MapLibreMap to getMapAsync and turns
// touches into the map's callbacks (tap = click, long press = long click, drag = camera gesture).
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Handles only taps, long presses and one-finger drags, so pinch zoom, rotation, tilt and flings
 * never change the camera; the lifecycle methods do nothing except mark the view destroyed, after
 * which getMapAsync stops calling back.
 */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)
    private var destroyed = false
    private var panning = false

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = map.click(PointF(e.x, e.y), long = false)
        override fun onLongPress(e: MotionEvent) { map.click(PointF(e.x, e.y), long = true) }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            map.pan(distanceX, distanceY, first = !panning)
            panning = true
            return true
        }
    })

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() { destroyed = true }

    /** The map is ready at once: there is no engine to wait for. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (!destroyed) callback.onMapReady(map)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP && panning) {
            panning = false
            map.cameraIdle()
        }
        return handled || super.onTouchEvent(event)
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
