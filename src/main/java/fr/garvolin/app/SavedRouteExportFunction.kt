package fr.garvolin.app

import fr.garvolin.app.routing.SavedRoute
import fr.garvolin.app.routing.SavedRoutesStore
import java.io.File

/**
 * Référence à l'export GPX d'un tracé enregistré.
 */
private class SavedRouteExportFunction(private val store: SavedRoutesStore) :
    (SavedRoute) -> File {
    /**
     * Lets the store's export serve wherever a plain function is expected.
     */
    override fun invoke(route: SavedRoute) = store.exportGpx(route)
}
