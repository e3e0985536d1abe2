package fr.garvolin.app.sensors

import java.util.UUID

/** Décodage des mesures BLE (Heart Rate, Cycling Power), sans dépendance Android. */
object SensorParsers {

    /** Fréquence cardiaque (bpm) — bit 0 des flags : valeur sur u16 au lieu de u8. */
    fun heartRate(b: ByteArray): Int? {
        if (b.size < 2) return null
        val flags = b[0].toInt()
        return if (flags and 0x01 == 0) {
            u8(b, 1)
        } else {
            if (b.size < 3) return null
            u16(b, 1)
        }
    }

    /** Puissance instantanée (W) — Cycling Power Measurement, champ sint16 @2. */
    fun power(b: ByteArray): Int? {
        if (b.size < 4) return null
        val raw = u16(b, 2)
        // toShort reads the field as signed: 0xFFFF gives -1 W.
        return raw.toShort().toInt()
    }

    /**
     * Masking stops Byte sign extension, so 0xFF reads as 255.
     */
    internal fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    internal fun u16(b: ByteArray, i: Int) = u8(b, i) or (u8(b, i + 1) shl 8)
    /**
     * Long before the shift keeps values at or above 2^31 positive.
     */
    internal fun u32(b: ByteArray, i: Int) = u16(b, i).toLong() or (u16(b, i + 2).toLong() shl 16)
}

/**
 * Fills the Bluetooth base UUID: 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb.
 */
fun uuid16(short: Int): UUID =
    UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

/** Descripteur de configuration des notifications GATT (CCCD). */
val CLIENT_CONFIG: UUID = uuid16(0x2902)
