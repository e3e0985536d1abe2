package fr.garvolin.app.sensors

/** Dernières mesures reçues (null = pas de mesure). */
data class SensorReadings(
    val heartRate: Int? = null,
    val cadenceRpm: Int? = null,
    val powerWatts: Int? = null,
    val speedKmh: Double? = null,
)
