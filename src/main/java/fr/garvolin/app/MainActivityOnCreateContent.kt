/*
 * Builds the activity's whole Compose UI through a fixed series of gates. Picture-in-picture shows
 * only the compact navigation view. Onboarding is shown until its settings flag is set. Only then
 * are the nav controller, scaffold, tab bar, ride summary and crash overlay composed. Permission
 * requests start once onboarding is done, and the location result lives in a state holder that is
 * handed to the navigation host. MainContent keeps one instance per activity and container pair
 * and invokes it on each composition.
 */
package fr.garvolin.app

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import fr.garvolin.app.navigation.NavState
import fr.garvolin.app.premium.PremiumFeature
import fr.garvolin.app.rides.RideImpact
import fr.garvolin.app.routing.BikeType
import fr.garvolin.app.ui.home.HomeTab
import fr.garvolin.app.ui.home.OnboardingScreen
import fr.garvolin.app.ui.map.PipNavView
import fr.garvolin.app.ui.rides.RideSummaryDialog
import fr.garvolin.app.ui.safety.CrashAlertOverlay

/**
 * Reads activity state (inPip, pendingScreen, mapViewModel) and container flows on every
 * composition, so it keeps no UI state of its own outside Compose.
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke() {
        if (activity.inPip) {
            // Picture-in-picture: only the compact navigation view.
            PipNavView(activity.mapViewModel)
            return
        }

        // The holder itself, not just its value, is passed to the navigation host, so screens
        // there can read or update the location flag.
        val hasLocationState = remember { mutableStateOf(activity.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) }
        var hasLocation by hasLocationState
        // A true value is never turned back to false. A denied fine-location result keeps an
        // earlier grant, and the coarse and notification results do not affect the flag.
        val permissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { grants ->
            hasLocation = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true || hasLocation
        }
        // Only permissions not yet granted are requested. If all are granted, no system dialog
        // opens. Notifications are added only on Android 13 and later.
        val requestPermissions = {
            val wanted = buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }.filter { !activity.isGranted(it) }
            if (wanted.isNotEmpty()) permissionLauncher.launch(wanted.toTypedArray())
        }

        val appSettingsState = container.settings.settings.collectAsStateWithLifecycle()
        val onboardingDone = appSettingsState.value.onboardingDone
        // Keyed on the flag, so this runs on first composition when onboarding is already done,
        // and again when the flag flips to true.
        LaunchedEffect(onboardingDone) {
            if (appSettingsState.value.onboardingDone) requestPermissions()
        }

        // This early return means no nav controller or scaffold exists until onboarding finishes.
        if (!onboardingDone) {
            OnboardingScreen(
                rider = appSettingsState.value.rider,
                onRiderChanged = { rider -> container.settings.update { it.copy(rider = rider) } },
                onFinish = { container.settings.update { it.copy(onboardingDone = true) } },
            )
            return
        }

        val nav = rememberNavController()
        // Unknown (null) premium status counts as not premium.
        val premiumState = container.premium.isPremium.collectAsStateWithLifecycle()
        // Exposed as a State, so readers recompose only when the boolean itself changes.
        val isPremium = remember(premiumState) { derivedStateOf { premiumState.value == true } }
        val navState by container.navigation.state.collectAsStateWithLifecycle()
        val backStackEntry by nav.currentBackStackEntryAsState()
        val currentRoute = backStackEntry?.destination?.route
        // Open the screen requested from outside the UI, if any, once the graph is set.
        LaunchedEffect(activity.pendingScreen, backStackEntry != null) {
            // The key includes whether a back stack entry exists, so the effect reruns when the
            // graph gets its first entry. Until then the request stays pending.
            when (activity.pendingScreen) {
                "antitheft" -> if (backStackEntry != null) {
                    nav.navigate("antitheft")
                    // Clearing the request stops the same screen from opening again. Values other
                    // than "antitheft" are left in place.
                    activity.pendingScreen = null
                }
            }
        }
        // For example, on a tab route with NavState.Idle the tabs show. Any non-Idle state, or a
        // non-tab route, hides them.
        val showTabs = navState is NavState.Idle && HomeTab.entries.any { it.route == currentRoute }

        // A null feature gives "premium". A feature named X gives "premium?feature=X".
        val openPremium = { feature: PremiumFeature? ->
            nav.navigate(if (feature == null) "premium" else "premium?feature=${feature.name}")
        }

        // GPX import: pick a file, then switch to the map tab.
        val gpxPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null) {
                // The import is started before switching tabs, so the map tab opens with the new
                // track requested.
                activity.mapViewModel.importGpx(uri)
                goToTab(nav, HomeTab.MAP)
            }
        }
        val finishedRide by container.rides.finished.collectAsStateWithLifecycle()
        // The dialog stays up while the flow holds a ride, and closes once finishedShown clears
        // it. The rider is read once from the current settings, not from a collected flow.
        finishedRide?.let { ride ->
            val rider = container.settings.current.rider
            RideSummaryDialog(
                ride = ride,
                impact = RideImpact.of(
                    ride.stats,
                    totalMassKg = rider.totalMassKg,
                    ebike = rider.bikeType == BikeType.EBIKE,
                ),
                onDismiss = container.rides::finishedShown,
            )
        }

        // Zero content insets mean innerPadding reflects only the bottom bar, not the system bars.
        Scaffold(
            contentWindowInsets = WindowInsets(0),
            // The tab bar shows only on tab routes and hides during guidance.
            bottomBar = {
                if (showTabs) MainBottomBar(navController = nav, currentRoute = currentRoute)
            },
        ) { innerPadding ->
            MainActivityNavHostContent(innerPadding, nav, activity, openPremium, container, isPremium, gpxPicker, hasLocationState)
        }

        // Crash alert overlay drawn over the rest of the UI.
        val crashAlert by container.safety.alert.collectAsStateWithLifecycle()
        // The emergency contact name comes from this collected settings state.
        val appSettings by container.settings.settings.collectAsStateWithLifecycle()
        crashAlert?.let { alert ->
            CrashAlertOverlay(
                alert = alert,
                contactName = appSettings.emergencyName,
                onDismiss = container.safety::dismiss,
            )
        }
    }
}

/** Contenu de l'activité (voir [MainActivityOnCreateContent]). */
@Composable
internal fun MainContent(activity: MainActivity, container: AppContainer) {
    // The instance is recreated only when the activity or container changes. The trailing call
    // composes its content here.
    remember(activity, container) { MainActivityOnCreateContent(activity, container) }()
}
