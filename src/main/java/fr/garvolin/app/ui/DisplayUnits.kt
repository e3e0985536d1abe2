package fr.garvolin.app.ui

/**
 * Unité d'affichage des distances/vitesses (les fonctions de formatage lisent ici leur valeur par défaut).
 */
object DisplayUnits {
    /**
     * Volatile, so a change made on one thread is seen by formatters on other threads.
     */
    @Volatile var imperial: Boolean = false
}
