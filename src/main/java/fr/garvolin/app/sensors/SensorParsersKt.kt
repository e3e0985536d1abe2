@file:JvmName("SensorParsersKt")

package fr.garvolin.app.sensors

import java.util.UUID

/**
 * Fills the Bluetooth base UUID: 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb.
 */
fun uuid16(short: Int): UUID =
    UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

/** Descripteur de configuration des notifications GATT (CCCD). */
val CLIENT_CONFIG: UUID = uuid16(0x2902)
