package fr.garvolin.app.settings

fun BatterySaver.isActive(battery: BatteryState): Boolean = when (this) {
    BatterySaver.ON -> true
    BatterySaver.OFF -> false
    // AUTO applies only while unplugged and at 20 percent or less, with 20 itself included.
    BatterySaver.AUTO -> !battery.charging && battery.percent <= 20
}
