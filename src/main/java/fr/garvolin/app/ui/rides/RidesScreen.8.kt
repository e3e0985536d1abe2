package fr.garvolin.app.ui.rides

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.garvolin.app.rides.Ride
import fr.garvolin.app.routing.Breakdown
import fr.garvolin.app.routing.RideProfile
import fr.garvolin.app.routing.Route

/**
 * Turns a recorded ride into a Route. Returns null when the ride has fewer
 * than two points or any point lacks an elevation.
 */
private fun asRoute(ride: Ride): Route? {
    if (ride.points.size < 2 || ride.points.any { it.ele == null }) return null
    // An unknown stored profile name falls back to CYCLEWAY.
    val profile = runCatching { RideProfile.valueOf(ride.profile) }
        .getOrDefault(RideProfile.CYCLEWAY)
    // The !! on each elevation cannot throw here, because the guard above already returned null if
    // any point lacked one.
    return Route(
        ride.points.map { it.position },
        ride.points.map { it.ele!! },
        emptyList(),
        ride.stats.distanceMeters,
        ride.stats.movingSeconds.toDouble(),
        ride.stats.ascendMeters,
        0.0,
        Breakdown(emptyMap()),
        Breakdown(emptyMap()),
        profile,
    )
}

internal fun rideDetailScreenAthlete(athleteOrNull: State<String>): String =
    athleteOrNull.value

private fun rideDetailScreenStravaStatus(stravaStatus: MutableState<String>): String =
    stravaStatus.value

internal fun rideDetailScreenSetStravaStatus(stravaStatus: MutableState<String>, s: String) {
    // Writing the state value makes composables that read it recompose with the new status.
    stravaStatus.value = s
}

@Composable
private fun Stat(label: String, value: String) {
    // Stacks the small label above the larger, semi-bold value.
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall)
        Text(value, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
    }
}
