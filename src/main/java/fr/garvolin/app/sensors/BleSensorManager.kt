/*
 * Finds Bluetooth LE fitness sensors by the GATT service they advertise, saves chosen ones in
 * settings, keeps GATT connections to them and turns their notifications into readings published
 * as state flows. Scan results fill `found`; `remember` and `connectSaved` go through `connect`,
 * which opens at most one GATT client per address in `gatts`. Whether an address is still in
 * `gatts` decides if a disconnect shows the sensor as reconnecting or drops its link entry.
 * Notifications arrive through `onValue`, and speed and cadence also depend on state held in
 * `csc`.
 */
package fr.garvolin.app.sensors

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import fr.garvolin.app.debug.DebugLog
import fr.garvolin.app.settings.SavedSensor
import fr.garvolin.app.settings.SettingsRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Capteurs Bluetooth.
 *
 * Les capteurs sont cherchés par leur *service* GATT annoncé ; le nom
 * affiché est pris dans la publicité ou, à défaut, sur l'appareil. Un
 * capteur mémorisé est reconnecté automatiquement. Les valeurs remontent à
 * l'écran via [readings].
 */
class BleSensorManager(
    private val context: Context,
    private val settings: SettingsRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Null when the device has no Bluetooth manager; scanning and connecting then return at once
     * and `isAvailable` is false.
     */
    private val adapter: BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter
    /** Read by GATT callbacks on a binder thread while the UI thread connects and forgets. */
    private val gatts: MutableMap<String, BluetoothGatt> = ConcurrentHashMap()
    /**
     * Kept across speed/cadence notifications, since `onValue` feeds it each measurement and then
     * reads `cadenceRpm` and `speedKmh` from it.
     */
    private var csc = CscCalculator()

    /**
     * Cleared at each scan start; holds at most one entry per address.
     */
    private val _found = MutableStateFlow<List<SensorDevice>>(emptyList())
    val found: StateFlow<List<SensorDevice>> = _found.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    /** État de la liaison de chaque capteur mémorisé, par adresse. */
    private val _links = MutableStateFlow<Map<String, SensorLink>>(emptyMap())
    val links: StateFlow<Map<String, SensorLink>> = _links.asStateFlow()

    private val _readings = MutableStateFlow(SensorReadings())
    val readings: StateFlow<SensorReadings> = _readings.asStateFlow()

    fun isAvailable(): Boolean = adapter?.isEnabled == true

    fun scan() {
        // With no adapter or LE scanner the call does nothing and `scanning` stays as it was.
        val scanner = adapter?.bluetoothLeScanner ?: return
        _found.value = emptyList()
        _scanning.value = true
        // One filter per sensor kind, so only devices advertising one of the known services are
        // reported.
        val filters = SensorKind.entries.map {
            ScanFilter.Builder().setServiceUuid(ParcelUuid(it.service)).build()
        }
        runCatching {
            scanner.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
        }.onFailure {
            DebugLog.e(TAG, "Recherche Bluetooth impossible", it)
            _scanning.value = false
            return
        }
        // Stops the scan after 15 seconds; an exception from `stopScan` is ignored so `scanning`
        // is still cleared.
        scope.launch {
            delay(15_000)
            runCatching { scanner.stopScan(scanCallback) }
            _scanning.value = false
        }
    }

    /** Mémorise un capteur et s'y connecte tout de suite. */
    fun remember(device: SensorDevice) {
        settings.update {
            // Any entry with the same address is dropped before appending, so a re-remembered
            // sensor appears once, moved to the end with its new name and kind.
            val others = it.sensors.filterNot { saved -> saved.address == device.address }
            it.copy(sensors = others + SavedSensor(device.address, device.name, device.kind.name))
        }
        connect(device.address)
    }

    fun forget(address: String) {
        settings.update { it.copy(sensors = it.sensors.filterNot { s -> s.address == address }) }
        // Removed from `gatts` before the link entry, so any later disconnect callback for this
        // address drops the entry instead of showing it as connecting.
        gatts.remove(address)?.close()
        _links.update { it - address }
    }

    /** (Re)connexion de tous les capteurs mémorisés. */
    fun connectSaved() {
        // Uses the current snapshot of the settings; addresses that already have a GATT client are
        // skipped by `connect`.
        settings.current.sensors.forEach { connect(it.address) }
    }

    /**
     * Saved sensors stay in settings, so `connectSaved` can restore them afterwards.
     */
    fun disconnectAll() {
        gatts.values.forEach { it.close() }
        gatts.clear()
        _links.value = emptyMap()
        _readings.value = SensorReadings()
        // A sensor reconnected later may have restarted its counters, so no old reference is kept.
        csc = CscCalculator()
    }

    private fun connect(address: String) {
        val bt = adapter ?: return
        if (gatts.containsKey(address)) return
        // An address that `getRemoteDevice` rejects makes the call return silently without
        // touching `links`.
        val remote = runCatching { bt.getRemoteDevice(address) }.getOrNull() ?: return
        // The link shows CONNECTING until the callback reports STATE_CONNECTED.
        _links.update { it + (address to SensorLink.CONNECTING) }
        // autoConnect = true : la liaison LE est rétablie par le système.
        gatts[address] = remote.connectGatt(context, true, callback, BluetoothDevice.TRANSPORT_LE)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Le type de capteur se lit dans les services annoncés ; le nom
            // affiché est celui de la publicité ou de l'appareil s'il y est.
            val kind = result.scanRecord?.serviceUuids
                ?.map { it.uuid }?.firstNotNullOfOrNull { SensorKind.ofService(it) } ?: return
            val address = result.device.address
            val name = result.scanRecord?.deviceName ?: result.device.name ?: kind.label
            val device = SensorDevice(address, name, kind)
            // The first result per address wins, so a later advertisement with another name does
            // not change the list.
            _found.update { list -> if (list.any { it.address == device.address }) list else list + device }
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    _links.update { it + (address to SensorLink.CONNECTED) }
                    // Notifications are set up only after discovery completes, in
                    // `onServicesDiscovered`.
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED ->
                    _links.update {
                        // An address still in `gatts` was not forgotten, so the link goes back to
                        // CONNECTING; after `forget` the entry is removed.
                        if (gatts.containsKey(address)) it + (address to SensorLink.CONNECTING)
                        else it - address
                    }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Takes the first kind, in declaration order, whose service and measurement
            // characteristic are both present, so each connection subscribes to a single
            // measurement.
            val measurement = SensorKind.entries
                .firstNotNullOfOrNull { gatt.getService(it.service)?.getCharacteristic(it.measurement) } ?: return
            gatt.setCharacteristicNotification(measurement, true)
            // Enabling notification locally is not enough; the sensor only sends once its client
            // configuration descriptor is written, and without that descriptor the setup stops
            // here.
            val cccd = measurement.getDescriptor(CLIENT_CONFIG) ?: return
            // From Android 13 the value is passed to `writeDescriptor`; earlier versions set it on
            // the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(cccd)
            }
            DebugLog.d(TAG, "Capteur connecté : ${gatt.device.address}")
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            onValue(characteristic, value)
        }

        @Deprecated("Android < 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // A null value on older Android versions is skipped.
            characteristic.value?.let { onValue(characteristic, it) }
        }
    }

    private fun onValue(c: BluetoothGattCharacteristic, value: ByteArray) {
        when (c.uuid) {
            // A parser returning null leaves the previous value in place; UUIDs matching no kind
            // are ignored.
            SensorKind.HEART_RATE.measurement -> SensorParsers.heartRate(value)?.let { hr ->
                _readings.update { it.copy(heartRate = hr) }
            }
            SensorKind.POWER.measurement -> SensorParsers.power(value)?.let { w ->
                _readings.update { it.copy(powerWatts = w) }
            }
            SensorKind.SPEED_CADENCE.measurement -> {
                csc.onMeasurement(value)
                // A null from the calculator keeps the shown value: if `cadenceRpm` is null and
                // the previous cadence was 85, the reading stays at 85.
                _readings.update {
                    it.copy(
                        cadenceRpm = csc.cadenceRpm ?: it.cadenceRpm,
                        speedKmh = csc.speedKmh ?: it.speedKmh,
                    )
                }
            }
        }
    }

    private companion object { const val TAG = "Sensors" }
}
