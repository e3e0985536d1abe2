package fr.garvolin.app

import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.premium.Features
import fr.garvolin.app.premium.Monetization
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.routing.SavedRoute
import fr.garvolin.app.ui.home.HomeTab
import fr.garvolin.app.ui.home.LoopsTab
import fr.garvolin.app.ui.map.InviteDialog
import fr.garvolin.app.ui.map.StartPickerDialog
import kotlinx.coroutines.launch

/** 🔁 Loops tab: itinéraires enregistrés + génération de boucles (Générer appelle le MapViewModel). */
class LoopsTabContent(
    private val container: AppContainer,
    private val activity: MainActivity,
    private val isPremium: State<Boolean>,
    private val nav: NavHostController,
    private val openPremium: (PremiumFeature) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Collection pauses while the lifecycle is below STARTED.
        val saved by container.savedRoutes.routes.collectAsStateWithLifecycle()
        val mapUi by activity.mapViewModel.ui.collectAsStateWithLifecycle()
        // The start picker shows while this is true, and its dismiss callback clears it.
        var pickingStart by remember { mutableStateOf(false) }
        if (pickingStart) {
            StartPickerDialog(activity.mapViewModel, { pickingStart = false }, false)
        }
        // Shares launched here are cancelled when this destination leaves composition.
        val shareScope = rememberCoroutineScope()
        var inviting: SavedRoute? by remember { mutableStateOf<SavedRoute?>(null) }
        // Keying remember on savedRoutes keeps the same export reference across recompositions.
        // The dialog exists only while inviting is non-null.
        inviting?.let { r -> InviteDialog(r, remember(container.savedRoutes) { container.savedRoutes::exportGpx }, { inviting = null }) }
        // Premium users get null for loopsLeft, so no counter is shown. The paywall opens only if
        // the loop fails to start, monetization is on, the user isn't premium and no free loops
        // remain; any other outcome goes to the map tab. A null onShareLink or onTrip hides that
        // action; a visible but locked planner opens the paywall. Export grants read access on the
        // FileProvider URI so the chooser target can read the GPX.
        LoopsTab(
            isPremium = isPremium.value, loopsLeft = activity.mapViewModel.loopsLeft.collectAsStateWithLifecycle().value.let { if (isPremium.value) null else it },
            initialProfile = activity.mapViewModel.ui.value.profile,
            saved = saved, startLabel = mapUi.start?.name ?: tr("📍 Ma position", "📍 My location"),
            onPickStart = { pickingStart = true },
            onPropose = { s, p ->
                val ok = activity.mapViewModel.startLoopMode(s, p)
                if (!ok && Monetization.enabled && !isPremium.value && activity.mapViewModel.loopsLeft.value <= 0) {
                    // Plus de boucles gratuites : paywall seulement si la monétisation est active.
                    openPremium(PremiumFeature.LOOPS)
                } else goToTab(nav, HomeTab.MAP)
            },
            onShareLink = if (Features.visible(PremiumFeature.SHARE_LINK, isPremium.value)) { { route -> shareScope.launch { activity.shareRoute(route) } } } else null,
            onInvite = { route -> inviting = route },                            // invitation : gratuite
            onTrip = if (Features.visible(PremiumFeature.TRIP_PLANNER, isPremium.value)) { { if (Features.unlocked(PremiumFeature.TRIP_PLANNER, isPremium.value)) nav.navigate("trip") else openPremium(PremiumFeature.TRIP_PLANNER) } } else null,
            onOpenSaved = { r -> activity.mapViewModel.openSavedRoute(r); goToTab(nav, HomeTab.MAP) },
            onShareSaved = { r ->
                val file = container.savedRoutes.exportGpx(r)
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
                activity.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    tr("Partager l'itinéraire", "Share route")))
            },
            onDeleteSaved = { r -> container.savedRoutes.delete(r.id) },
        )
    }
}
