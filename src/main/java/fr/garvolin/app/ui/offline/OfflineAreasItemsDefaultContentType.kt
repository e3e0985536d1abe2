package fr.garvolin.app.ui.offline

/** Type de contenu par défaut des éléments de la liste : aucun. */
internal val offlineAreasItemsDefaultContentType: (Any?) -> Any? = { null }
