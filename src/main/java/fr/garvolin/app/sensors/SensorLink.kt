package fr.garvolin.app.sensors

/** État de connexion GATT d'un capteur. */
enum class SensorLink { DISCONNECTED, CONNECTING, CONNECTED }
