package fr.garvolin.app.routing

/** Répartition du trajet par catégorie, en mètres. */
data class Breakdown(val metersByCategory: Map<String, Double>) {
    val total: Double get() = metersByCategory.values.sum()

    fun share(category: String): Double {
        // An empty map or a zero total gives 0 rather than dividing by zero.
        if (total <= 0) return 0.0
        return (metersByCategory[category] ?: 0.0) / total
    }
}
