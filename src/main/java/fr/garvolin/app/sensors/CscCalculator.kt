package fr.garvolin.app.sensors

/**
 * Calcul Cycling Speed & Cadence.
 *
 * Flags: bit 0 = roue présente, bit 1 = manivelle présente.
 * Roue : cumul de tours u32 + temps u16 (1/1024 s) → vitesse.
 * Manivelle : cumul de tours u16 + temps u16 → cadence (rpm).
 * Vitesse/cadence restent « inconnues » (null) tant que deux mesures
 * successives n'ont pas pu être comparées.
 */
class CscCalculator(private val wheelCircumferenceMm: Int = 2105) {
    var speedKmh: Double? = null
        private set
    var cadenceRpm: Int? = null
        private set

    private var lastWheelRevs: Long? = null       // u32 modulo 2^32
    private var lastWheelTime: Int = 0            // 1/1024 s
    private var lastCrankRevs: Int? = null        // u16 modulo 2^16
    private var lastCrankTime: Int = 0

    fun onMeasurement(b: ByteArray) {
        if (b.isEmpty()) return
        val flags = SensorParsers.u8(b, 0)
        var i = 1
        if (flags and 0x01 != 0 && b.size >= i + 6) {
            val revs = SensorParsers.u32(b, i); i += 4
            val time = SensorParsers.u16(b, i); i += 2
            lastWheelRevs?.let { lastRevs ->
                val dRevs = (revs - lastRevs) and 0xFFFFFFFFL
                // The 1/1024 s clock wraps about every 64 s, so the u16 delta is masked too.
                val dTime = (time - lastWheelTime) and 0xFFFF
                if (dTime > 0) {
                    // With 2105 mm, 2 revs over 1024 ticks gives 4.21 m in 1 s, so 15.156 km/h.
                    val meters = dRevs * wheelCircumferenceMm / 1000.0
                    val seconds = dTime / 1024.0
                    speedKmh = meters / seconds * 3.6
                } else if (dRevs == 0L) {
                    speedKmh = 0.0  // immobile confirmé
                }
            }
            // The first frame only stores the reference, so speed stays null.
            lastWheelRevs = revs; lastWheelTime = time
        }
        if (flags and 0x02 != 0 && b.size >= i + 4) {
            val revs = SensorParsers.u16(b, i); i += 2
            val time = SensorParsers.u16(b, i)
            lastCrankRevs?.let { lastRevs ->
                val dRevs = (revs - lastRevs) and 0xFFFF
                val dTime = (time - lastCrankTime) and 0xFFFF
                // 1 rev over 1024 ticks gives 60 rpm; toInt truncates.
                if (dTime > 0) cadenceRpm = (dRevs * 60.0 * 1024.0 / dTime).toInt()
                else if (dRevs == 0) cadenceRpm = 0  // pédalier immobile, comme la roue
            }
            lastCrankRevs = revs; lastCrankTime = time
        }
    }
}
