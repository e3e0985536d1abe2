package fr.garvolin.app.sensors

/** Capteur Bluetooth BLE. */
data class SensorDevice(val address: String, val name: String, val kind: SensorKind)
