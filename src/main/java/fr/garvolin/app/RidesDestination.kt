/*
 * Renders the rides tab by reading the premium flag from shared Compose state, building navigation
 * callbacks, and passing the container's ride, maintenance and settings stores with those
 * callbacks to RidesScreen.
 */
package fr.garvolin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.rides.MaintenanceStore
import fr.garvolin.app.rides.RideRepository
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.ui.home.HomeTab
import fr.garvolin.app.ui.rides.RidesScreen

/**
 * Content of the rides tab destination, invoked from the NavHost's `ridesScreen` with the
 * destination's scope and back-stack entry.
 */
internal class RidesDestination(
    private val container: AppContainer,
    private val nav: NavHostController,
    private val openPremium: (PremiumFeature) -> Unit,
    private val activity: MainActivity,
    private val isPremium: State<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope, entry: NavBackStackEntry,
    ) {
        // Reading the State's value during composition makes this destination recompose whenever
        // the premium flag changes.
        val premium = isPremium.value
        // Callbacks are remembered so they keep their identity across recompositions.
        val openRide: (String) -> Unit = remember(nav) { { id -> nav.navigate("ride/$id") } }
        // Keyed on openPremium, so a different openPremium lambda yields a fresh callback instead
        // of keeping a stale captured one.
        val openStatsPaywall: () -> Unit = remember(openPremium) { { openPremium(PremiumFeature.ADVANCED_STATS) } }
        val startFreeRide: () -> Unit = remember(activity, nav) {
            {
                // The free ride is started on the activity's map view model before goToTab is
                // called with HomeTab.MAP.
                activity.mapViewModel.startFreeRide()
                goToTab(nav, HomeTab.MAP)
            }
        }
        RidesScreen(container.rides, container.maintenance, container.settings, premium, openRide, openStatsPaywall, startFreeRide)
    }
}
