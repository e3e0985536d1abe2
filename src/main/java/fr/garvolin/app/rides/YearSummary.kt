package fr.garvolin.app.rides

/** Bilan annuel : totaux + kilomètres par mois. */
data class YearSummary(
    val year: Int,
    val totals: RideTotals,
    val kmByMonth: List<Double>,
)
