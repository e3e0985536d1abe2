package fr.garvolin.app.ui.offline

/** Type de contenu de l'élément à l'index donné, calculé à partir de l'élément de la liste. */
internal fun offlineAreasItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> contentType(items[index]) }
