/*
 * Hosts the app's single Compose screen and sends incoming intents to the map view model, using
 * the services held in the application container. Two flows combine navigation state with
 * settings. One sets or clears the keep-screen-on window flag while the activity is started. The
 * other records whether picture-in-picture is wanted and, on Android 12+, pushes auto-enter
 * params; below 12, onUserLeaveHint reads that flag to enter PiP by hand. handleIncomingFile tests
 * intent kinds in a fixed order and stops at the first match. The bottom bar and goToTab switch
 * tabs through a navigation controller.
 */
package fr.garvolin.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.navigation.isRiding
import fr.garvolin.app.routing.RouteShareRepository
import fr.garvolin.app.ui.home.HomeTab
import fr.garvolin.app.ui.map.MapViewModel
import fr.garvolin.app.ui.theme.GarvoLinTheme
import fr.garvolin.app.widget.QuickAction
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /** PiP désiré (en navigation + option active) : auto-enter via les params, entrée manuelle sinon (< Android 12). */
    private var pipWanted = false
    /**
     * Compose-observable state so the UI recomposes when the window enters or leaves PiP; only the
     * PiP-mode listener registered in onCreate writes it.
     */
    var inPip by mutableStateOf(false)
        private set
    /** Écran à ouvrir (ex. « antitheft »). */
    var pendingScreen by mutableStateOf<String?>(null)
    val mapViewModel: MapViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as GarvoLinApp).container

        // Écran toujours allumé en roulage si activé (et pas en mode économie de batterie).
        lifecycleScope.launch {
            // Collection stops when the activity is stopped and restarts when it starts again, so
            // the flag is only touched while the window is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // All three conditions must hold. For example, riding with keepScreenOn enabled
                // but battery saver active yields false, and the flag is cleared.
                combine(container.navigation.state, container.settings.settings, container.batterySaverActive) { nav, s, saver ->
                    nav.isRiding && s.keepScreenOn && !saver
                }.collect { on -> if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
        }

        // Intent reçu au lancement à froid.
        if (savedInstanceState == null) handleIncomingFile(intent)

        // Suivre l'état du mode Picture-in-Picture.
        addOnPictureInPictureModeChangedListener { info -> inPip = info.isInPictureInPictureMode }

        // Observer : état de navigation ET option PiP → pipWanted + (re)paramétrage PiP.
        lifecycleScope.launch {
            // Unlike the screen-on flow, this one is not paused by lifecycle and runs until the
            // activity is destroyed. pipWanted therefore stays current when the user leaves, which
            // onUserLeaveHint depends on.
            combine(container.navigation.state, container.settings.settings) { nav, s -> nav.isRiding && s.pipEnabled }
                .collect { wanted ->
                    pipWanted = wanted
                    // runCatching discards any exception thrown while applying the params, so a
                    // refused PiP configuration does not crash the collector.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) runCatching { setPictureInPictureParams(pipParams(wanted)) }
                }
        }

        setContent { GarvoLinTheme { MainContent(activity = this, container = container) } }
    }

    /** Paramètres PiP : format vertical 3:4, et — sur 12+ — PiP auto à la sortie + redimensionnement fluide. */
    fun pipParams(autoEnter: Boolean): android.app.PictureInPictureParams {
        // The ratio is width over height, so 3:4 gives a portrait window.
        val b = android.app.PictureInPictureParams.Builder().setAspectRatio(android.util.Rational(3, 4))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(autoEnter).setSeamlessResizeEnabled(true)
        return b.build()
    }

    /** Entrée manuelle dans le PiP (< Android 12) quand on quitte l'app avec la navigation en cours. */
    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only runs below Android 12, because from 12 on the auto-enter flag set in the collector
        // handles entry. The params are built with autoEnter true, but that flag is only applied
        // on 12+, so here only the ratio matters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && pipWanted) runCatching { enterPictureInPictureMode(pipParams(true)) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled directly and setIntent is not called, so getIntent still
        // returns the launch intent.
        handleIncomingFile(intent)
    }

    private fun handleIncomingFile(intent: Intent?) {
        val container = (application as GarvoLinApp).container
        // The antitheft action is checked first, so it wins even if the intent also carries a
        // Strava or share URI.
        if (intent?.action == ACTION_ANTITHEFT) { pendingScreen = "antitheft"; return }
        // Redirection OAuth de Strava → échange du code.
        if (container.strava.isRedirect(intent?.data)) {
            // The toast appears only after handleRedirect finishes, reporting whether the code
            // exchange succeeded.
            lifecycleScope.launch { val ok = container.strava.handleRedirect(intent!!.data!!); Toast.makeText(this@MainActivity, if (ok) tr("Strava connecté", "Strava connected") else tr("Connexion Strava annulée", "Strava connection cancelled"), Toast.LENGTH_SHORT).show() }
            return
        }
        // Lien de partage d'itinéraire → reçoit l'itinéraire.
        RouteShareRepository.idFrom(intent?.data)?.let { mapViewModel.receiveSharedRoute(it); return }
        // Action rapide (raccourci / widget).
        QuickAction.of(intent?.action)?.let { mapViewModel.quickAction(it); return }
        // SEND reads the stream extra and VIEW reads the data URI. Any other action, or a null
        // URI, returns without importing.
        val uri = when {
            intent?.action == Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            intent?.action == Intent.ACTION_VIEW -> intent.data
            else -> null
        } ?: return
        mapViewModel.importGpx(uri)
    }

    override fun onResume() {
        super.onResume()
        (application as GarvoLinApp).container.premium.refresh()
    }

    fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        const val ACTION_ANTITHEFT = "fr.garvolin.app.ANTITHEFT"
    }
}

/**
 * An exhaustive when, so adding a HomeTab entry fails to compile until it gets an icon.
 */
private fun HomeTab.icon(): ImageVector = when (this) {
    HomeTab.MAP -> Icons.Filled.Map
    HomeTab.LOOPS -> Icons.Filled.Route
    HomeTab.RIDES -> Icons.Filled.BarChart
    HomeTab.MORE -> Icons.Filled.MoreHoriz
}

/** Barre d'onglets du bas : un élément par [HomeTab], l'onglet courant sélectionné. */
@Composable
internal fun MainBottomBar(navController: NavHostController, currentRoute: String?) {
    NavigationBar {
        // Declaration order of HomeTab entries sets the left-to-right order of the bar.
        HomeTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = currentRoute == tab.route,
                onClick = { goToTab(navController, tab) },
                icon = { Icon(tab.icon(), contentDescription = null) },
                label = { Text(tab.label) },
            )
        }
    }
}

/** Switch tabs keeping a single copy of each tab and restoring its saved state. */
internal fun goToTab(nav: NavHostController, tab: HomeTab) {
    // Example: from MAP, opening RIDES and then LOOPS pops RIDES and saves its state, so the stack
    // holds the start destination plus LOOPS. Returning to RIDES restores its saved state, and
    // tapping the current tab adds no duplicate.
    nav.navigate(tab.route) {
        popUpTo(nav.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}
