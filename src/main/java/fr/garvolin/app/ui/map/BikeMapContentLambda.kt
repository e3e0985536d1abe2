package fr.garvolin.app.ui.map

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Route

/**
 * Holds every argument of one BikeMapContent call so the same call can be repeated later with
 * identical values.
 */
class BikeMapContentLambda(
  val modifier: Modifier,
  val points: List<LatLon>,
  val selectedIndex: Int,
  val userMarker: UserMarker?,
  val start: LatLon?,
  val end: LatLon?,
  val routePoints: List<LatLon>?,
  val showHazards: Boolean,
  val showElevation: Boolean,
  val showLoops: Boolean,
  val split: TraveledSplit?,
  val followUser: Boolean,
  val hiddenIds: Set<Long>,
  val lastPoint: LatLon?,
  val hazards: List<Hazard>,
  val onHazardClick: (Hazard) -> Unit,
  val loops: List<Route>,
  val location: LatLon?,
  val minZoom: Int,
  val maxZoom: Int,
  val initialZoom: Int,
  val onSelect: (LatLon) -> Unit,
  val onLongPress: (LatLon) -> Unit,
  val onDismiss: () -> Unit,
  val onChange: (LatLon) -> Unit,
  val changed: Int,
  val changed1: Int,
  val changed2: Int,
  val default: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The p2 parameter is ignored; only the composer and the stored flags are passed on.
     */
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        // The lowest bit of changed is always set before the call, while changed1, changed2 and
        // default pass through unchanged.
        BikeMapContent(
            modifier,
            points,
            selectedIndex,
            userMarker,
            start,
            end,
            routePoints,
            showHazards,
            showElevation,
            showLoops,
            split,
            followUser,
            hiddenIds,
            lastPoint,
            hazards,
            onHazardClick,
            loops,
            location,
            minZoom,
            maxZoom,
            initialZoom,
            onSelect,
            onLongPress,
            onDismiss,
            onChange,
            p1,
            changed or 0x1,
            changed1,
            changed2,
            default,
        )
    }
}
