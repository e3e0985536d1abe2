package fr.garvolin.app.routing

/**
 * Préférences de route.
 *
 * [enabled] : préférences de tracé, cumulables.
 * [relief] : niveau de la préférence relief/effort, sans cumul.
 */
data class RoutePreferences(
    val enabled: Set<RoutePreference> = setOf(RoutePreference.AVOID_STEPS),
    val relief: Relief = Relief.BALANCED,
) {
    operator fun contains(p: RoutePreference): Boolean = p in enabled

    fun toggle(p: RoutePreference): RoutePreferences =
        copy(enabled = if (p in enabled) enabled - p else enabled + p)
}
