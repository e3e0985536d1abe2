/*
 * Wraps a SafetyMonitor as a no-argument function that calls its dismiss method.
 */
package fr.garvolin.app

import fr.garvolin.app.safety.SafetyMonitor

/** Référence vers [SafetyMonitor.dismiss]. */
internal class SafetyMonitorDismiss(
    private val monitor: SafetyMonitor,
) : () -> Unit {
    override fun invoke() {
        monitor.dismiss()
    }
}
