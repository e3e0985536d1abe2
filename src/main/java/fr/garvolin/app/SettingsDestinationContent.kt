/*
 * Shows the settings screen for a navigation destination. settingsScreen builds a fresh wrapper on
 * each composition, and invoke gives SettingsScreen the container's settings, the current premium
 * flag and callbacks for advanced stats, simulation and back.
 */
package fr.garvolin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.ui.settings.SettingsScreen

/**
 * Contenu de la destination Réglages : l'entrée des statistiques avancées ouvre la page Premium.
 */
private class SettingsDestinationContent(
    private val container: AppContainer,
    private val openPremium: (PremiumFeature) -> Unit,
    private val nav: NavHostController,
    private val isPremium: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // safety is read once so that one instance keys the remembered method reference. A
        // different safety object produces a new simulate callback.
        val safety = container.safety
        // Reading isPremium.value here subscribes this composition to the state, so a change in
        // premium status recomposes the screen with the new flag.
        SettingsScreen(
            settings = container.settings,
            isPremium = isPremium.value,
            onAdvancedStats = remember(openPremium) { { openPremium(PremiumFeature.ADVANCED_STATS) } },
            onSimulate = remember(safety) { safety::simulate },
            onBack = remember(nav) { { nav.popBackStack() } },
        )
    }
}

@Composable
internal fun AnimatedContentScope.settingsScreen(container: AppContainer, openPremium: (PremiumFeature) -> Unit, nav: NavHostController, isPremium: State<Boolean>, entry: NavBackStackEntry) {
    SettingsDestinationContent(container, openPremium, nav, isPremium).invoke(this, entry)
}
