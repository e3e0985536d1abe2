/*
 * Builds the main activity's navigation graph and hosts it inside the scaffold padding. Each
 * destination lambda passes its back-stack entry and the shared activity objects to a small
 * private function. That function either builds a screen directly, or creates a content object and
 * invokes it with the animation scope and entry. Secondary screens return with popBackStack, while
 * ride detail can also switch to the map tab.
 */
package fr.garvolin.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.ui.home.AboutScreen
import fr.garvolin.app.ui.home.HomeTab
import fr.garvolin.app.ui.map.MapScreen
import fr.garvolin.app.ui.rides.RideDetailScreen
import fr.garvolin.app.ui.safety.AntiTheftScreen
import fr.garvolin.app.ui.sensors.SensorsScreen
import fr.garvolin.app.ui.trip.TripScreen

/**
 * Corps du [NavHost] de l'activité : un écran par onglet [HomeTab] et par route secondaire.
 */
@Composable
internal fun MainActivityNavHostContent(
    padding: PaddingValues,
    nav: NavHostController,
    activity: MainActivity,
    openPremium: (PremiumFeature?) -> Unit,
    container: AppContainer,
    isPremium: State<Boolean>,
    gpxPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    hasLocation: MutableState<Boolean>,
) {
    // Graphe mémorisé ; reconstruit seulement si l'une de ses dépendances change.
    val builder: NavGraphBuilder.() -> Unit = remember(activity, openPremium, container, isPremium, nav, gpxPicker) {
        {
            // Tab destinations use the HomeTab route strings, and `it` is the NavBackStackEntry of
            // the composed destination. hasLocation.value is read inside the map screen's
            // composition, so a change to it recomposes that destination even though the graph
            // itself is not rebuilt.
            composable(HomeTab.MAP.route) { mapScreen(activity, openPremium, hasLocation, it) }
            composable(HomeTab.LOOPS.route) { loopsScreen(container, activity, isPremium, nav, openPremium, it) }
            composable(HomeTab.RIDES.route) { ridesScreen(container, nav, openPremium, activity, isPremium, it) }
            composable(HomeTab.MORE.route) { moreScreen(activity, container, isPremium, openPremium, gpxPicker, nav, it) }
            // `{id}` is a path argument read back as a String by rideScreen.
            composable("ride/{id}") { rideScreen(container, activity, nav, it) }
            composable("about") { aboutScreen(nav, it) }
            composable("trip") { tripScreen(activity, nav, it) }
            composable("antitheft") { antitheftScreen(container, nav, it) }
            composable("sensors") { sensorsScreen(container, nav, it) }
            composable("settings") { settingsScreen(container, openPremium, nav, isPremium, it) }
            composable("debug") { debugScreen(container, nav, it) }
            // `feature` optionnelle, transmise à l'écran premium.
            composable(
                route = "premium?feature={feature}",
                arguments = listOf(
                    navArgument("feature") {
                        type = NavType.StringType
                        // Being nullable with a null default lets a plain "premium" route, without
                        // a query, match this destination, and feature is then null.
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { premiumScreen(container, activity, nav, it) }
        }
    }

    // Starts on the map tab. Padding is applied and then consumed, so descendants using
    // window-inset modifiers do not add the same insets again.
    NavHost(
        navController = nav,
        startDestination = HomeTab.MAP.route,
        modifier = Modifier
            .padding(padding)
            .consumeWindowInsets(padding),
        builder = builder,
    )
}

// Glue of the destinations that have no content class of their own.

@Composable
private fun mapScreen(activity: MainActivity, openPremium: (PremiumFeature?) -> Unit, hasLocation: MutableState<Boolean>, entry: NavBackStackEntry) {
    // Only the current Boolean value is passed, so MapScreen receives a plain flag rather than the
    // state holder.
    MapScreen(vm = activity.mapViewModel, openPremium = openPremium, hasLocation = hasLocation.value)
}

/**
 * The caller's openPremium accepts a nullable feature, so it fits here where a non-null
 * PremiumFeature parameter is expected.
 */
@Composable
private fun AnimatedContentScope.loopsScreen(container: AppContainer, activity: MainActivity, isPremium: State<Boolean>, nav: NavHostController, openPremium: (PremiumFeature) -> Unit, entry: NavBackStackEntry) {
    LoopsTabContent(container, activity, isPremium, nav, openPremium).invoke(this, entry)
}

@Composable
private fun AnimatedContentScope.ridesScreen(container: AppContainer, nav: NavHostController, openPremium: (PremiumFeature) -> Unit, activity: MainActivity, isPremium: State<Boolean>, entry: NavBackStackEntry) {
    RidesDestination(container, nav, openPremium, activity, isPremium).invoke(this, entry)
}

@Composable
private fun AnimatedContentScope.moreScreen(activity: MainActivity, container: AppContainer, isPremium: State<Boolean>, openPremium: (PremiumFeature?) -> Unit, gpxPicker: ManagedActivityResultLauncher<Array<String>, Uri?>, nav: NavHostController, entry: NavBackStackEntry) {
    MoreTabContent(activity, container, isPremium, openPremium, gpxPicker, nav).invoke(this, entry)
}

/** Détail d'une sortie ; « Refaire cette sortie » la donne à suivre sur la carte. */
@Composable
private fun rideScreen(container: AppContainer, activity: MainActivity, nav: NavHostController, entry: NavBackStackEntry) {
    // A missing id argument becomes an empty string instead of null, so the screen always receives
    // a non-null String.
    RideDetailScreen(
        repo = container.rides,
        strava = container.strava,
        id = entry.arguments?.getString("id").orEmpty(),
        onRideAgain = { ride -> activity.mapViewModel.rideAgain(ride); goToTab(nav, HomeTab.MAP) },
        onBack = { nav.popBackStack() },
    )
}

@Composable
private fun aboutScreen(nav: NavHostController, entry: NavBackStackEntry) {
    AboutScreen(onBack = { nav.popBackStack() })
}

/** Voyage en étapes sur l'itinéraire affiché sur la carte. */
@Composable
private fun tripScreen(activity: MainActivity, nav: NavHostController, entry: NavBackStackEntry) {
    // selectedRoute() is evaluated when this destination composes, so the trip screen gets the
    // route selected at that moment.
    TripScreen(route = activity.mapViewModel.selectedRoute(), container = activity.mapViewModel.container, onBack = { nav.popBackStack() })
}

@Composable
private fun antitheftScreen(container: AppContainer, nav: NavHostController, entry: NavBackStackEntry) {
    AntiTheftScreen(container.antiTheft, container.settings, onBack = { nav.popBackStack() })
}

@Composable
private fun sensorsScreen(container: AppContainer, nav: NavHostController, entry: NavBackStackEntry) {
    SensorsScreen(container, onBack = { nav.popBackStack() })
}
