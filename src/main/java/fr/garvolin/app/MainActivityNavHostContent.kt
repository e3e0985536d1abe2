package fr.garvolin.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.ui.home.HomeTab

/**
 * Corps du [NavHost] de l'activité : un écran par onglet [HomeTab] et par route secondaire.
 */
@Composable
internal fun MainActivityNavHostContent(
    padding: PaddingValues,
    nav: NavHostController,
    activity: MainActivity,
    openPremium: (PremiumFeature) -> Unit,
    container: AppContainer,
    isPremium: State<Boolean>,
    gpxPicker: ManagedActivityResultLauncher<Array<String>, Uri>,
    hasLocation: MutableState<Boolean>,
) {
    // Graphe mémorisé ; reconstruit seulement si l'une de ses dépendances change.
    val builder: NavGraphBuilder.() -> Unit = remember(activity, openPremium, container, isPremium, nav, gpxPicker) {
        {
            // Tab routes come from HomeTab, the same source as the start destination below.
            composable(HomeTab.MAP.route) { mapScreen(activity, openPremium, hasLocation) }
            composable(HomeTab.LOOPS.route) { loopsScreen(container, activity, isPremium, nav, openPremium) }
            composable(HomeTab.RIDES.route) { ridesScreen(container, nav, openPremium, activity, isPremium) }
            composable(HomeTab.MORE.route) { moreScreen(activity, container, isPremium, openPremium, gpxPicker, nav) }
            // With no declared argument, {id} is read as a string, and the route matches only when
            // that path segment is present.
            composable("ride/{id}") { rideScreen(container, activity, nav) }
            composable("about") { aboutScreen(nav) }
            composable("trip") { tripScreen(activity, nav) }
            composable("antitheft") { antitheftScreen(container, nav) }
            composable("sensors") { sensorsScreen(container, nav) }
            composable("settings") { settingsScreen(container, openPremium, nav, isPremium) }
            composable("debug") { debugScreen(container, nav) }
            // `feature` optionnelle, transmise à l'écran premium.
            composable(
                route = "premium?feature={feature}",
                arguments = listOf(
                    navArgument("feature") {
                        type = NavType.StringType
                        // Nullable with a null default, so a plain "premium" route matches and
                        // `feature` is then null.
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { premiumScreen(container, activity, nav) }
        }
    }

    // The start destination must be one of the routes registered in the builder. Consuming the
    // padding's insets keeps nested screens from applying them a second time.
    NavHost(
        navController = nav,
        startDestination = HomeTab.MAP.route,
        modifier = Modifier
            .padding(padding)
            .consumeWindowInsets(padding),
        builder = builder,
    )
}
