package fr.garvolin.app.rides

/**
 * Impact environnemental d'une sortie: énergie dépensée, CO₂ évité et carburant économisé.
 */
data class Impact(
    /** Dépense énergétique estimée, en kilocalories. */
    val kcal: Int,
    /** CO₂ évité, kg. */
    val co2Kg: Double,
    /** Carburant économisé, litres. */
    val fuelLiters: Double,
) {
    /** Arbres-année: équivaut en CO₂ absorbé annuellement par un arbre adulte. */
    val treeYears: Double
        get() = co2Kg / CO2_PER_TREE_YEAR_KG

    /**
     * Field-by-field sum; folding from ZERO totals a list of rides, e.g. 200 + 300 kcal → 500.
     */
    operator fun plus(o: Impact) = Impact(kcal + o.kcal, co2Kg + o.co2Kg, fuelLiters + o.fuelLiters)

    companion object {
        val ZERO = Impact(0, 0.0, 0.0)

        /** kg de CO₂ absorbés par an par un arbre adulte. */
        const val CO2_PER_TREE_YEAR_KG = 25.0
    }
}
