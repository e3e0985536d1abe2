package fr.garvolin.app.routing

import fr.garvolin.app.i18n.tr
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Lecture d'un GPX (importer un itinéraire préparé ailleurs). On prend la
 * géométrie : la géométrie dense des traces (`<trkpt>`) de préférence, sinon
 * les tracés d'itinéraire (`<rtept>`), sinon les waypoints. L'altitude est
 * gardée seulement si CHAQUE point en porte une (sinon profil altimétrique
 * indisponible). Stdlib uniquement — pas de dépendance XML.
 */
object GpxParser {

    fun parse(input: InputStream, fallbackName: String = tr("Trace importée", "Imported track")): GpxTrack {
        val doc = try {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                // Any file with a DOCTYPE is refused and reported as unreadable, so entity
                // declarations are never processed.
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            factory.newDocumentBuilder().parse(input)
        } catch (e: Exception) {
            throw GpxException(tr("Fichier GPX illisible", "Unreadable GPX file"))
        }

        // Jeu de points le plus dense d'abord.
        val candidates = listOf("trkpt", "rtept", "wpt").map { tag ->
            val nodes = doc.getElementsByTagName(tag)
            (0 until nodes.length).map { nodes.item(it) as Element }
        }
        // A set needs at least two points. A lone trkpt falls through to rtept, then to wpt.
        val nodes = candidates.firstOrNull { it.size >= 2 }
            ?: throw GpxException(tr("Aucune trace dans ce fichier", "No track in this file"))

        val points = ArrayList<LatLon>()
        val elevations = ArrayList<Double?>()
        for (el in nodes) {
            // Points without a numeric lat or lon are skipped before anything is added, so points
            // and elevations keep the same size.
            val lat = el.getAttribute("lat").toDoubleOrNull() ?: continue
            val lon = el.getAttribute("lon").toDoubleOrNull() ?: continue
            val p = LatLon(lat, lon)
            // Écarte les doublons consécutifs (< 0,5 m).
            if (points.isNotEmpty() && GeoMath.distance(points.last(), p) < 0.5) continue
            points.add(p)
            elevations.add(el.getElementsByTagName("ele").item(0)?.textContent?.trim()?.toDoubleOrNull())
        }
        // Bad coordinates or the 0.5 m filter can leave fewer than two points even though the set
        // had two or more.
        if (points.size < 2) throw GpxException(tr("Trace trop courte", "Track too short"))

        // Nom : <trk><name>, sinon <rte>, sinon <metadata>, sinon fallback.
        val trackName = listOf("trk", "rte", "metadata").firstNotNullOfOrNull { tag ->
            val n = doc.getElementsByTagName(tag).item(0) as? Element ?: return@firstNotNullOfOrNull null
            firstChildText(n, "name")
        }

        val cumulative = GeoMath.cumulativeDistances(points)
        // A single point without a readable ele discards the whole elevation profile.
        val elevs = if (elevations.all { it != null }) elevations.map { it!! } else null
        // Average spacing, which is safe because there are at least 2 points. Example: 6 000 m
        // over 11 points gives 600 m, so the track is sparse.
        val spacing = cumulative.last() / (points.size - 1)
        return GpxTrack(
            name = trackName ?: fallbackName,
            points = points,
            elevations = elevs,
            isSparseRoute = spacing > 300,
        )
    }

    /** Texte du premier enfant direct portant ce nom (évite les <name> imbriqués). */
    private fun firstChildText(parent: Element, tag: String): String? {
        val children = parent.childNodes
        for (i in 0 until children.length) {
            val c = children.item(i) as? Element ?: continue
            // A blank name returns null, so the caller goes on to the next tag (rte, then
            // metadata).
            if (c.tagName == tag) return c.textContent?.trim()?.takeIf { it.isNotEmpty() }
        }
        return null
    }
}
