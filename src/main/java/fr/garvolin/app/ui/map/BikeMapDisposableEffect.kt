/*
 * Ends a Compose DisposableEffect for a map: stops the lifecycle observer from receiving further
 * events, then calls onDestroy on the map view.
 */
package fr.garvolin.app.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

class BikeMapDisposableEffect(
  val lifecycle: Lifecycle,
  val observer: LifecycleEventObserver,
  val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        mapView.onDestroy()
    }
}
