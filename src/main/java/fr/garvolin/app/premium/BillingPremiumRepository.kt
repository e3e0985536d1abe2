package fr.garvolin.app.premium

import kotlin.text.Regex

/** Durée ISO 8601 (ex. `P1M`, `P1Y`) convertie en jours approximatifs ; null si le format est invalide. */
fun periodToDays(iso: String): Int? {
    val m = Regex("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?").matchEntire(iso) ?: return null
    val (y, mo, w, d) = m.destructured
    // A month counts as 30 days and a year as 365, so P1Y2W gives 379.
    return (y.toIntOrNull() ?: 0) * 365 +
        (mo.toIntOrNull() ?: 0) * 30 +
        (w.toIntOrNull() ?: 0) * 7 +
        (d.toIntOrNull() ?: 0)
}
