package fr.garvolin.app.ui.offline

/** Clé de l'élément à l'index donné, calculée à partir de l'élément de la liste. */
internal fun offlineAreasItemsKey(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index -> key(items[index]) }
