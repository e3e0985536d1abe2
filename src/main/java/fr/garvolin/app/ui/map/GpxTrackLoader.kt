/*
 * Loads a user-picked GPX document as a track on the IO dispatcher, naming it after the file's
 * display name without its extension (for example "ride.gpx" becomes "ride"), or a localized
 * default when no name is known.
 */
package fr.garvolin.app.ui.map

import android.app.Application
import android.net.Uri
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.GpxException
import fr.garvolin.app.routing.GpxParser
import fr.garvolin.app.routing.GpxTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads and parses a picked .gpx file.
internal suspend fun readGpxTrack(viewModel: MapViewModel, uri: Uri, app: Application): GpxTrack = withContext(Dispatchers.IO) {
    val name = viewModel.displayName(uri)?.substringBeforeLast('.') ?: tr("Trace importée", "Imported track")
    // use closes the stream even if parsing throws; a null stream leaves track null.
    val track = app.contentResolver.openInputStream(uri)?.use { stream -> GpxParser.parse(stream, name) }
    // A null stream from the resolver is reported as a GPX error rather than returned as null.
    track ?: throw GpxException(tr("Fichier introuvable", "File not found"))
}
