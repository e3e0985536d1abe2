package fr.garvolin.app

import fr.garvolin.app.routing.SavedRoute
import fr.garvolin.app.ui.map.shareMessage
import fr.garvolin.app.ui.map.shareText

/**
 * Génère le lien de partage du tracé puis le partage avec son message ; rien n'est partagé sans lien.
 */
suspend fun MainActivity.shareRoute(route: SavedRoute) {
    // A null link returns here, before any message is built or shared.
    val link = mapViewModel.shareLink(route) ?: return
    shareText(this, shareMessage(route, link))
}
