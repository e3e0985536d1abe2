package fr.garvolin.app.routing

import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.premium.Monetization

/**
 * Primaire en ligne, repli hors ligne quand le réseau manque.
 *
 * Pas de réseau → repli hors ligne, marqué [Route.computedOffline]. Si la zone n’est pas
 * téléchargée, l’erreur dit précisément lesquelles des données manquent plutôt que
 * « réseau indisponible ».
 */
class HybridRoutingEngine(
    private val online: RoutingEngine,
    private val offline: OfflineBRouterEngine,
    /** Faux : le calcul hors ligne est refusé. */
    private val offlineAllowed: () -> Boolean,
    /** Faux : on saute l’API et on va directement hors ligne. */
    private val networkAvailable: () -> Boolean,
) : RoutingEngine {

    override val id: String get() = "${online.id}+${offline.id}"

    /**
     * Support is decided by the online engine alone.
     */
    override fun supports(profile: RideProfile, preference: RoutePreference) =
        online.supports(profile, preference)

    override suspend fun route(request: RouteRequest): List<Route> {
        // Without network the API is never called, and cause stays null because no online attempt
        // failed.
        if (!networkAvailable()) return offlineOrExplain(request, cause = null)
        return try {
            online.route(request)
        } catch (e: RoutingException) {
            // Erreur réseau → on se rabat sur le hors ligne ; les autres erreurs remontent.
            if (!e.network) throw e
            // Only network failures reach here, and the original exception is kept as the cause.
            offlineOrExplain(request, cause = e)
        }
    }

    private suspend fun offlineOrExplain(request: RouteRequest, cause: RoutingException?): List<Route> {
        // A refusal is still flagged as a network error and, unlike the missing-data error below,
        // as friendly.
        if (!offlineAllowed()) {
            throw RoutingException(
                if (Monetization.enabled) {
                    tr(
                        "Pas de réseau. Les itinéraires hors ligne font partie de Premium.",
                        "No signal. Offline routing is part of Premium.",
                    )
                } else {
                    tr(
                        "Pas de réseau : impossible de calculer l'itinéraire pour le moment.",
                        "No signal: the route can't be calculated right now.",
                    )
                },
                cause = cause,
                network = true,
                friendly = true,
            )
        }
        // This is checked before routing so the error lists exactly which data is missing.
        val missing = offline.missingSegments(request)
        if (missing.isNotEmpty()) {
            throw RoutingException(
                tr(
                    "Pas de réseau, et les données hors ligne de cette zone ne sont pas " +
                        "téléchargées (${missing.joinToString()}).",
                    "No signal, and the offline data for this area isn't downloaded " +
                        "(${missing.joinToString()}).",
                ),
                cause = cause,
                network = true,
            )
        }
        DebugLog.d("Routing", "Pas de réseau : calcul hors ligne")
        // Every offline result is flagged offline, whichever path led here.
        return offline.route(request).map { it.copy(computedOffline = true) }
    }
}
