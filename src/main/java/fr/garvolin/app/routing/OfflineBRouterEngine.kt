package fr.garvolin.app.routing

import btools.router.FormatJson
import btools.router.RoutingContext
import btools.router.RoutingParamCollector
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.cos

/**
 * Moteur de calcul d'itinéraire **entièrement hors ligne**. Il réutilise le moteur BRouter embarqué
 * ([btools.router.RoutingEngine]) alimenté par des tuiles de routage et des profils
 * téléchargés localement ([BRouterFiles]).
 *
 * Il partage le traitement des paramètres et le parsing GeoJSON avec [BRouterEngine] (via
 * [BRouterParams] et [BRouterEngine.parseGeoJson]) pour rester cohérent entre les deux moteurs.
 */
class OfflineBRouterEngine(
    private val files: BRouterFiles,
    /** Classe mémoire (Mo) annoncée au moteur. */
    private val memoryClassMb: Int,
    /** Délai max d'un calcul avant l'abandon. */
    private val timeoutMs: Long = 60_000,
) : RoutingEngine {

    override val id = "brouter-offline"

    /** Profils et préférences pris en charge, délégués à [BRouterParams]. */
    override fun supports(profile: RideProfile, preference: RoutePreference): Boolean =
        BRouterParams.supports(profile, preference)

    /** Segments de routage manquants pour les points de l'itinéraire (ou l'enveloppe de la boucle). */
    fun missingSegments(request: RouteRequest): Set<String> {
        // Loop requests check only the five envelope points instead of allPoints, so the coverage
        // test looks at a box around the start.
        val points = request.loop?.let { loopEnvelope(request) } ?: request.allPoints
        // The first toSet removes duplicate segment names, so each segment is checked with
        // hasSegment only once.
        return points.map { BRouterFiles.segmentName(it) }.toSet()
            .filterNot { files.hasSegment(it) }
            .toSet()
    }

    fun covers(request: RouteRequest): Boolean = missingSegments(request).isEmpty()

    /**
     * Boîte de garde = point de départ ± deux fois le rayon de la boucle (approximation large mais
     * bornée), avec les 4 points cardinaux pour couvrir l'étendue Nord-Sud / Est-Ouest.
     */
    private fun loopEnvelope(request: RouteRequest): List<LatLon> {
        val r = request.loop!!.radiusMeters * 2.0 // marge pour le détour de la boucle
        // One degree of latitude is about 111,320 m. With a 5 km radius, r = 10,000 m and dLat ≈
        // 0.0898°.
        val dLat = r / 111_320.0
        // A degree of longitude shrinks with cos(lat), so dLon widens toward the poles. At 45° it
        // is ≈ 0.127° for the same r.
        val dLon = r / (111_320.0 * cos(Math.toRadians(request.from.lat)))
        val c = request.from
        return listOf(
            c,
            LatLon(c.lat + dLat, c.lon), LatLon(c.lat - dLat, c.lon),
            LatLon(c.lat, c.lon + dLon), LatLon(c.lat, c.lon - dLon),
        )
    }

    override suspend fun route(request: RouteRequest): List<Route> = withContext(Dispatchers.Default) {
        // Refus immédiat et explicite si des données hors ligne manquent, avec la zone manquante.
        val missing = missingSegments(request)
        if (missing.isNotEmpty()) {
            throw RoutingException(tr(
                "Données hors ligne manquantes pour cette zone (${missing.joinToString()})",
                "Offline data missing for this area (${missing.joinToString()})",
            ))
        }
        // Un calcul par alternative ; la 1re est obligatoire (erreur propagée),
        // les suivantes tolérées en cas d'échec.
        BRouterParams.alternativeIndices(request)
            .mapNotNull { idx ->
                coroutineContext.ensureActive()
                try {
                    compute(request, idx)
                } catch (e: RoutingException) {
                    // Only alternative 0 propagates its failure. Later failures are logged and
                    // dropped.
                    if (idx == 0) throw e
                    DebugLog.w(TAG, "Alternative $idx indisponible : ${e.message}")
                    null
                }
            }
            .let { BRouterParams.distinct(it) }
    }

    private fun compute(request: RouteRequest, alternativeIdx: Int): Route {
        // Paramètres partagés avec le moteur en ligne via BRouterParams ; le profil est lu
        // depuis le dossier local de BRouterFiles.
        val params = BRouterParams.build(request, alternativeIdx)
        // Removing these keys keeps them out of the extra params given to setParams. The `!!`
        // requires build to always supply profile and lonlats.
        val profileId = params.remove("profile")!!
        val lonlats = params.remove("lonlats")!!
        // When build gives no engineMode, the engine runs in mode 0.
        val engineMode = params.remove("engineMode")?.toInt() ?: 0

        val collector = RoutingParamCollector()
        val waypoints = collector.getWayPointList(lonlats)
        val rc = RoutingContext().apply {
            // The profile file must be named "<profileId>.brf" inside profilesDir.
            localFunction = File(files.profilesDir, "$profileId.brf").path // ← profil téléchargé
            memoryclass = memoryClassMb
        }
        collector.setParams(rc, waypoints, params)

        val t0 = System.currentTimeMillis()
        val engine = btools.router.RoutingEngine(null, null, files.segmentsDir, waypoints, rc, engineMode).apply {
            quite = true // pas de sortie texte ; on lit le track en mémoire
        }
        engine.doRun(timeoutMs)
        // errorMessage is checked before foundTrack, so a failed run never reaches the
        // missing-track message.
        engine.errorMessage?.let {
            DebugLog.w(TAG, "Échec du calcul hors ligne : $it")
            throw RoutingException(BRouterEngine.friendlyError(it))
        }
        val track = engine.foundTrack ?: throw RoutingException(tr("Aucun itinéraire trouvé", "No route found"))
        DebugLog.d(TAG, "Calcul hors ligne $profileId alt=$alternativeIdx en ${System.currentTimeMillis() - t0} ms")

        val geoJson = FormatJson(rc).format(track)
        return BRouterEngine.parseGeoJson(geoJson, request.profile)
    }

    private companion object {
        const val TAG = "BRouterOffline"
    }
}
