package fr.garvolin.app.routing

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persistance des itinéraires sauvegardés : une liste JSON dans filesDir et un
 * dossier de fichiers GPX temporaires dans cache/exports.
 */
class SavedRoutesStore(context: Context) {

    private val file = File(context.filesDir, "saved_routes.json")
    private val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Declared after file and json because load() reads both during construction.
     */
    private val _routes = MutableStateFlow(load())
    /** Itinéraires sauvegardés, du plus récent au plus ancien. */
    val routes: StateFlow<List<SavedRoute>> = _routes.asStateFlow()

    private fun load(): List<SavedRoute> {
        // A missing or unparsable file yields an empty list rather than an error; an unparsable
        // one is first copied to saved_routes.json.bak, so the next save does not lose its routes.
        if (!file.isFile) return emptyList()
        return runCatching {
            json.decodeFromString<List<SavedRoute>>(file.readText())
        }.getOrElse {
            file.copyTo(File(file.path + ".bak"), overwrite = true)
            emptyList()
        }
    }

    private fun save(list: List<SavedRoute>) {
        // Observers see the new sorted list before the file is written.
        _routes.value = list.sortedByDescending { it.createdAt }
        file.writeText(json.encodeToString(_routes.value))
    }

    fun add(route: SavedRoute) = save(_routes.value + route)

    fun rename(id: String, name: String) =
        save(_routes.value.map { if (it.id == id) it.copy(name = name) else it })

    fun delete(id: String) =
        save(_routes.value.filterNot { it.id == id })

    /** Écrit le GPX de l'itinéraire dans cache/exports et renvoie le fichier. */
    fun exportGpx(route: SavedRoute): File {
        // Keeps only letters, digits, spaces, underscores and hyphens, so routes with the same
        // cleaned name share one file.
        val safeName = route.name.replace(Regex("[^\\p{L}\\p{N} _-]"), "").trim()
            .ifEmpty { "itineraire" }
        val out = File(exportDir, "$safeName.gpx")
        out.writeText(route.toGpx())
        return out
    }
}
