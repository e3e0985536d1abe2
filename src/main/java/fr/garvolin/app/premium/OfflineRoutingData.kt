/*
 * Manages offline routing data on disk: it downloads `.rd5` segment files over HTTP into a private
 * folder and copies the bundled bike profiles out of the app's assets. `segments` is a StateFlow
 * built from a directory scan, with in-progress and failed entries merged in by `upsert`.
 * `download` starts one IO coroutine per missing name and records it in `jobs`. `fetch` streams
 * into a `.part` file and renames it when the download completes. `delete` cancels any running job
 * and removes both files, so the scan, the job map and the files on disk stay in step.
 */
package fr.garvolin.app.premium

import android.content.Context
import fr.garvolin.app.BuildConfig
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.BRouterFiles
import fr.garvolin.app.routing.LatLon
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import org.maplibre.android.geometry.LatLngBounds

/**
 * Gestion des données de calcul d'itinéraire hors-ligne : les fichiers `.rd5`
 * téléchargés dans [segmentsDir],
 * ainsi que les profils de vélo [profilesDir] recopiés depuis les assets.
 */
class OfflineRoutingData(
    private val context: Context,
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
    private val baseUrl: String = "http://192.168.91.50/segments4",
) : BRouterFiles {

    private companion object {
        const val TAG = "OfflineRouting"

        /** Dossier des profils livrés dans `assets`. */
        const val ASSET_PROFILES = "brouter/profiles"
    }

    /**
     * Root folder inside the app's private files directory; it holds both the segment and the
     * profile folders.
     */
    private val root = File(context.filesDir, "brouter")

    /** Dossier des fichiers `.rd5` téléchargés. */
    override val segmentsDir: File = File(root, "segments4").apply { mkdirs() }

    /**
     * Seeded from a disk scan during construction, so segments already downloaded are listed
     * before any download starts.
     */
    private val _segments = MutableStateFlow(scanSegments())
    val segments: StateFlow<List<RoutingSegment>> = _segments.asStateFlow()

    /** Written on the main thread and by downloads ending on the IO pool. */
    private val jobs: MutableMap<String, Job> = ConcurrentHashMap()

    /** Dossier des profils de vélo, recopiés depuis les assets si leur version a changé. */
    override val profilesDir: File
        get() = File(root, "profiles").also { ensureProfiles(it) }

    /** (Re)copie les profils livrés dans `assets` si la version a changé. */
    @Synchronized
    private fun ensureProfiles(dir: File) {
        // The app's version code is the marker value, so the profiles are copied again on each app
        // update and not on every access.
        val version = "${BuildConfig.VERSION_CODE}"
        val marker = File(dir, ".version")
        // The marker is written only after all assets are copied, so an interrupted copy is redone
        // on the next access to `profilesDir`.
        if (marker.isFile && marker.readText() == version) return
        dir.mkdirs()
        context.assets.list(ASSET_PROFILES).orEmpty().forEach { name ->
            context.assets.open("$ASSET_PROFILES/$name").use { input ->
                File(dir, name).outputStream().use { out -> input.copyTo(out) }
            }
        }
        marker.writeText(version)
    }

    /**
     * Only finished `.rd5` files are listed, never `.part` files. A missing or unreadable folder
     * gives an empty list, and entries are sorted by name to match `upsert`.
     */
    private fun scanSegments(): List<RoutingSegment> =
        (segmentsDir.listFiles { f -> f.name.endsWith(".rd5") }).orEmpty()
            .map { RoutingSegment(it.nameWithoutExtension, it.length()) }
            .sortedBy { it.name }

    /** Segments nécessaires pour couvrir une zone : ceux des quatre coins de sa bbox. */
    fun segmentsFor(bounds: LatLngBounds): Set<String> {
        val corners = listOf(
            LatLon(bounds.latitudeNorth, bounds.longitudeWest),
            LatLon(bounds.latitudeNorth, bounds.longitudeEast),
            LatLon(bounds.latitudeSouth, bounds.longitudeWest),
            LatLon(bounds.latitudeSouth, bounds.longitudeEast),
        )
        // The set removes duplicates: when the whole bbox lies within one segment, all four
        // corners map to the same name and one entry is returned.
        return corners.map(BRouterFiles::segmentName).toSet()
    }

    /** Lance le téléchargement des segments manquants. */
    fun download(names: Set<String>) {
        // A name whose job has already finished counts as free because of the isActive check, so a
        // stale map entry never blocks a new download.
        names.filter { !hasSegment(it) && jobs[it]?.isActive != true }.forEach { name ->
            upsert(RoutingSegment(name, sizeBytes = 0, progress = 0f))
            jobs[name] = scope.launch(Dispatchers.IO) { fetch(name) }
        }
    }

    private suspend fun fetch(name: String) {
        val part = File(segmentsDir, "$name.rd5.part")
        try {
            DebugLog.d(TAG, "Téléchargement de $name")
            val request = Request.Builder().url("${baseUrl.trimEnd('/')}/$name.rd5").build()
            http.newCall(request).execute().use { resp ->
                if (resp.code == 404) throw IOException(tr("zone non disponible", "area not available"))
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException(tr("réponse vide", "empty response"))
                // This is -1 when the server sends no length. In that case progress stays at 0 and
                // the size check below is skipped.
                val total = body.contentLength()
                var done = 0L
                var lastReport = 0L
                body.byteStream().use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE * 16)
                        // Checking isActive on each chunk lets `delete` stop a transfer between
                        // reads rather than only at the end.
                        while (coroutineContext.isActive) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Publie la progression environ une fois par Mo.
                            if (done - lastReport > 1_000_000) {
                                lastReport = done
                                val progress = if (total > 0) done.toFloat() / total else 0f
                                upsert(RoutingSegment(name, total, progress))
                            }
                        }
                    }
                }
                // Annulé : la coroutine se termine silencieusement (nettoyage dans finally).
                if (!coroutineContext.isActive) return
                if (total > 0 && done != total) {
                    throw IOException(tr("téléchargement incomplet", "incomplete download"))
                }
            }
            val file = File(segmentsDir, "$name.rd5")
            // The name is changed only after the body has been fully read, so `scanSegments` never
            // lists a partial file.
            part.renameTo(file)
            DebugLog.d(TAG, "$name prêt (${file.length() / (1024 * 1024)} Mo)")
            _segments.value = scanSegments()
        } catch (e: Exception) {
            DebugLog.e(TAG, "Téléchargement de $name échoué", e)
            part.delete()
            // The failed entry stays listed with its message until a new download or `delete`
            // replaces it.
            upsert(RoutingSegment(name, sizeBytes = 0,
                error = tr("Échec : ${e.message}", "Failed: ${e.message}")))
        } finally {
            // Only this download's own entry: a new one started after delete() stays listed.
            jobs.remove(name, coroutineContext[Job])
        }
    }

    fun delete(name: String) {
        // Removing the job first means that when the cancelled coroutine reaches its finally
        // block, it does not remove a job that a later `download` registered under the same name.
        jobs.remove(name)?.cancel()
        File(segmentsDir, "$name.rd5").delete()
        File(segmentsDir, "$name.rd5.part").delete()
        _segments.value = scanSegments()
    }

    private fun upsert(s: RoutingSegment) {
        // `update` retries on concurrent changes, so progress from IO threads and calls from the
        // main thread do not overwrite each other's entries. The list stays sorted with one entry
        // per name.
        _segments.update { list -> (list.filterNot { it.name == s.name } + s).sortedBy { it.name } }
    }
}
