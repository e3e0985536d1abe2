/*
 * Renders the "More" tab by connecting MoreTab's callbacks to navigation routes, the GPX file
 * picker, the shared map view model and the premium screen. Two remembered flags control the group
 * and redeem dialogs: callbacks set them to true and each dialog's dismiss lambda sets them back
 * to false. Premium checks go through Features with the current isPremium value, so a locked
 * feature opens the premium screen naming that feature while an unlocked one acts directly.
 */
package fr.garvolin.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import fr.garvolin.app.premium.Features
import fr.garvolin.app.premium.Monetization
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.ui.home.HomeTab
import fr.garvolin.app.ui.home.MoreTab
import fr.garvolin.app.ui.map.GroupDialog
import fr.garvolin.app.ui.offline.RedeemDialog

/** Onglet « Plus » : tuiles de navigation, dialogues Groupes / code promo
 *  et accès aux fonctions premium. */
internal class MoreTabContent(
    private val activity: MainActivity,
    private val container: AppContainer,
    private val isPremium: State<Boolean>,
    private val openPremium: (PremiumFeature?) -> Unit,
    private val gpxPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // État local des deux dialogues.
        var showGroup by remember { mutableStateOf(false) }
        // The dialog is composed only while the flag is true, so dismissing it removes it from the
        // composition.
        if (showGroup) {
            GroupDialog(activity.mapViewModel) { showGroup = false }
        }
        var redeeming by remember { mutableStateOf(false) }
        if (redeeming) {
            RedeemDialog(container = container, onDismiss = { redeeming = false })
        }

        // Reading the value here makes this composable recompose when premium status changes.
        val prem = isPremium.value
        // The lambda is remembered against the State object, not its value, and reads
        // isPremium.value on each call, so it stays current without being rebuilt; onOffline uses
        // it to pass null (general premium screen) when offline maps are unlocked, otherwise
        // OFFLINE_MAPS.
        val unlocked = remember(isPremium) { { feature: PremiumFeature -> Features.unlocked(feature, isPremium.value) } }
        // onGroup opens the premium screen when live sharing is locked; when unlocked but
        // canUseGroups() returns false, tapping does nothing. onDebug is null outside debug
        // builds.
        MoreTab(
            isPremium = prem,
            visible = remember(isPremium) { { feature: PremiumFeature -> Features.visible(feature, isPremium.value) } },
            unlocked = unlocked,
            showPremium = Monetization.showPremium(isPremium.value),
            onRedeem = { redeeming = true },
            onOffline = { openPremium(if (unlocked(PremiumFeature.OFFLINE_MAPS)) null else PremiumFeature.OFFLINE_MAPS) },
            onImportGpx = {
                gpxPicker.launch(arrayOf("application/gpx+xml", "application/octet-stream",
                        "text/xml", "application/xml", "*/*"))
            },
            onSettings = { nav.navigate("settings") },
            onPremium = { openPremium(null) },
            onParkBike = { activity.mapViewModel.parkBikeHere(); goToTab(nav, HomeTab.MAP) },
            onAntiTheft = { activity.mapViewModel.parkBikeHere(); nav.navigate("antitheft") },
            onSensors = {
                if (unlocked(PremiumFeature.SENSORS)) nav.navigate("sensors")
                else openPremium(PremiumFeature.SENSORS)
            },
            onAbout = { nav.navigate("about") },
            onGroup = {
                if (!unlocked(PremiumFeature.LIVE_SHARING)) openPremium(PremiumFeature.LIVE_SHARING)
                else if (activity.mapViewModel.canUseGroups()) showGroup = true
            },
            onDebug = if (BuildConfig.DEBUG) { { nav.navigate("debug") } } else null,
        )
    }
}
