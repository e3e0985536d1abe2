package fr.garvolin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.ui.offline.PremiumScreen
import org.maplibre.android.geometry.LatLngBounds

/**
 * Contenu de la destination Premium : la fonctionnalité demandée est lue dans l'argument
 * « feature » et la zone visible de la carte est fournie par le ViewModel de l'activité.
 */
private class PremiumDestinationContent(
    private val container: AppContainer,
    private val activity: MainActivity,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Null when the entry has no arguments or no "feature" key.
        val featureName = entry.arguments?.getString("feature")
        // An absent or unknown name, compared exactly and case-sensitively, yields a null feature.
        PremiumScreen(
            container = container,
            highlight = PremiumFeature.entries.firstOrNull { it.name == featureName },
            visibleBounds = remember(activity) { { activity.mapViewModel.visibleBounds } },
            onBack = remember(nav) { { nav.popBackStack() } },
        )
    }
}

@Composable
internal fun AnimatedContentScope.premiumScreen(container: AppContainer, activity: MainActivity, nav: NavHostController, entry: NavBackStackEntry) {
    PremiumDestinationContent(container, activity, nav).invoke(this, entry)
}
