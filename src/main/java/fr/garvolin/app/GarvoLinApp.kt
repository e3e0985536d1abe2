package fr.garvolin.app

import android.app.Application
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.settings.SettingsRepository
import fr.garvolin.app.ui.DisplayUnits
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre

/**
 * Application racine — câble le graphe de services (sans DI framework).
 * Fournit [container] aux composants UI.
 */
class GarvoLinApp : Application() {
    /**
     * Assigned only in onCreate; reading it before that throws
     * UninitializedPropertyAccessException, and callers outside cannot reassign it.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // MapLibre is initialised before the container and before any map view can be created.
        MapLibre.getInstance(this)
        // Scope applicatif : vit tant que le process.
        val scope = MainScope()
        // Langue AVANT de composer l'UI (lecture synchrone).
        I18n.init(SettingsRepository.readLanguage(this))
        container = AppContainer(this, scope)
        // Unités : l'état mémoire suit les réglages en continu.
        scope.launch { container.settings.settings.collect { DisplayUnits.imperial = it.imperialUnits } }
        // Montre : suit l'état de navigation.
        container.wear.follow(container.navigation.state)
        // Stats locales : début de session, puis rafraîchissement de la config distante.
        container.analytics.onAppStart()
        scope.launch { container.remoteConfig.refresh(container.analytics.installId) }
        // Stats : suivent l'état de navigation.
        container.analytics.follow(container.navigation.state)
        // Opt-in désactivé : on purge tout de suite les stats locales.
        scope.launch {
            // The block runs for every emitted settings value, so clear() repeats on any settings
            // change while stats stay off, not only when the toggle flips.
            container.settings.settings.collect { s ->
                if (!s.statsEnabled) container.analytics.clear()
            }
        }
    }
}
