package fr.garvolin.app.antitheft

/** Sensibilité de l'alarme = seuil (en m/s²) au-dessus duquel une secousse déclenche. */
enum class TheftSensitivity(val thresholdMs2: Double) {
    /**
     * A lower threshold means higher sensitivity. Names must match the stored setting, which is
     * read with valueOf.
     */
    LOW(2.5),
    MEDIUM(1.4),  // défaut
    HIGH(0.7),    // très sensible
}
