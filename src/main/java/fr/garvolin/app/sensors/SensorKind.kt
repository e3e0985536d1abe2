package fr.garvolin.app.sensors

import fr.garvolin.app.i18n.tr
import java.util.UUID

/**
 * Famille de capteur GATT (UUID 16 bits du Bluetooth SIG).
 * Chaque famille a son service et sa caractéristique de mesure.
 */
enum class SensorKind(
    val label: String,
    val emoji: String,
    val service: UUID,
    val measurement: UUID,
) {
    /**
     * Bluetooth SIG numbers: 0x180D is the Heart Rate service and 0x2A37 its measurement.
     */
    HEART_RATE(tr("Cardio", "Heart rate"), "❤️", uuid16(0x180D), uuid16(0x2A37)),
    SPEED_CADENCE(tr("Vitesse / cadence", "Speed / cadence"), "🔄", uuid16(0x1816), uuid16(0x2A5B)),
    POWER(tr("Puissance", "Power"), "⚡", uuid16(0x1818), uuid16(0x2A63)),
    ;

    companion object {
        /**
         * Null for an unknown service.
         */
        fun ofService(uuid: UUID) = entries.find { it.service == uuid }
    }
}
