/*
 * Drives BleSensorManager through Robolectric's Bluetooth shadows. A saved speed-and-cadence
 * sensor is connected, and frames are pushed into the latest GATT callback. The test checks
 * computed speed and cadence, their drop to zero when counts stop changing, and a fresh start
 * after reconnecting. The frame layout follows the standard Bluetooth CSC Measurement
 * characteristic.
 */
package fr.garvolin.app.sensors

import android.app.Application
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import fr.garvolin.app.settings.SettingsRepository
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SensorsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager = BleSensorManager(app, SettingsRepository(app), CoroutineScope(Dispatchers.Main))
    private val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")

    /** A CSC frame from the sensor's latest GATT link: wheel and crank counts, both at [time] (1/1024 s). */
    private fun frame(wheel: Int, crank: Int, time: Int) {
        // The frame is eleven bytes, little-endian. Flags 3 set both the wheel and crank data
        // bits. A 32-bit wheel count and its 16-bit event time follow, then a 16-bit crank count
        // with its own time.
        val value = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
            .put(3).putInt(wheel).putShort(time.toShort()).putShort(crank.toShort()).putShort(time.toShort()).array()
        // This is the last GATT opened for the device, so frames sent after a reconnect reach the
        // new link.
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, BluetoothGattCharacteristic(SensorKind.SPEED_CADENCE.measurement, 0, 0), value)
    }

    @Test fun speedAndCadenceFallToZeroWhenStillAndStartAfreshOnReconnect() {
        manager.remember(SensorDevice(device.address, "CSC", SensorKind.SPEED_CADENCE))
        frame(1000, 10, 0)
        frame(1002, 11, 1024)
        // 2 wheel turns and 1 crank turn in 1024 ticks, one second: the crank gives 60 rpm and the
        // wheel this speed.
        assertEquals(15.156, manager.readings.value.speedKmh!!, 0.001)
        assertEquals(60, manager.readings.value.cadenceRpm)
        // The rider stops: the sensor repeats the same counts and times.
        frame(1002, 11, 1024)
        // Unchanged counts and times read as stopped, so both values drop to 0 instead of keeping
        // their last value.
        assertEquals(0.0, manager.readings.value.speedKmh!!, 0.0)
        assertEquals(0, manager.readings.value.cadenceRpm)
        // Reconnected after a battery change, the counters start again from zero.
        manager.disconnectAll()
        manager.connectSaved()
        frame(2, 1, 1024)
        // The first frame on a new link only sets a baseline. Speed needs a second frame, which
        // again gives 2 wheel turns per second.
        assertNull(manager.readings.value.speedKmh)
        frame(4, 2, 2048)
        assertEquals(15.156, manager.readings.value.speedKmh!!, 0.001)
    }
}
