/*
 * Shows the developer screen for a navigation destination. debugScreen builds a fresh wrapper on
 * each composition, and its invoke hands the container to DebugScreen and ignores the scope and
 * entry it receives.
 */
package fr.garvolin.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.garvolin.app.ui.debug.DebugScreen

/**
 * Contenu de la destination Développeur : l'écran reçoit le conteneur et le retour arrière.
 */
private class DebugDestinationContent(
    private val container: AppContainer,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // onBack is remembered with nav as its key, so the lambda keeps the same identity across
        // recompositions while the controller stays the same.
        DebugScreen(
            container = container,
            onBack = remember(nav) { { nav.popBackStack() } },
        )
    }
}

@Composable
internal fun AnimatedContentScope.debugScreen(container: AppContainer, nav: NavHostController, entry: NavBackStackEntry) {
    DebugDestinationContent(container, nav).invoke(this, entry)
}
