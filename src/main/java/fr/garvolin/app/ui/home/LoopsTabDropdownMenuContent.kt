/*
 * Builds the overflow menu items for one saved route: invite, share link, send as file and delete.
 * Each click first sets the shared menu state to false, which closes the menu, and then passes the
 * route to the matching callback. The caller owns that state and decides which actions exist.
 */
package fr.garvolin.app.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.SavedRoute

/** Entrées du menu ⋮ d'un parcours (l'inviter / partager le lien / l'envoyer en fichier / le supprimer) ; chaque entrée referme le menu. */
@Composable
internal fun ColumnScope.LoopsTabDropdownMenuContent(
    onInvite: (SavedRoute) -> Unit,
    route: SavedRoute,
    onShareLink: ((SavedRoute) -> Unit)?,
    onShareSaved: (SavedRoute) -> Unit,
    onDeleteSaved: (SavedRoute) -> Unit,
    menu: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text(tr("Inviter un contact à ce parcours", "Invite a contact to this route")) },
        onClick = { menu.value = false; onInvite(route) }
    )
    // The share-link item appears only when a callback is supplied; the other three items are
    // always shown.
    if (onShareLink != null) {
        DropdownMenuItem(
            text = { Text(tr("Partager un lien", "Share a link")) },
            onClick = { menu.value = false; onShareLink(route) }
        )
    }
    DropdownMenuItem(
        text = { Text(tr("Envoyer en fichier", "Send as a file")) },
        onClick = { menu.value = false; onShareSaved(route) }
    )
    DropdownMenuItem(
        text = { Text(tr("Supprimer", "Delete")) },
        onClick = { menu.value = false; onDeleteSaved(route) }
    )
}
