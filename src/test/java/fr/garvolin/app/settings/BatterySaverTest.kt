/*
 * Checks BatterySaver's three modes on a small table of battery states: AUTO turns on only
 * unplugged at 20% or less, ON always, OFF never.
 */
package fr.garvolin.app.settings

import org.junit.Assert.*
import org.junit.Test

class BatterySaverTest {
    @Test fun autoSavesOnlyUnpluggedAtTwentyPercentOrLess() {
        // Each state is percent then plugged: 20 unplugged sits at the threshold, 21 just above,
        // and 5 is low but plugged in.
        val cases = listOf(BatteryState(20, false), BatteryState(21, false), BatteryState(5, true))
        assertEquals(listOf(true, false, false), cases.map { BatterySaver.AUTO.isActive(it) })
        assertEquals(listOf(true, true, true), cases.map { BatterySaver.ON.isActive(it) })
        assertEquals(listOf(false, false, false), cases.map { BatterySaver.OFF.isActive(it) })
    }
}
