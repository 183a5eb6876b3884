package app.zalvoro.finder.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import app.zalvoro.finder.logic.AdvertisingParser
import java.util.UUID

/**
 * The Bluetooth LE radio of a session: advertises the session UUID with this phone's nonce and
 * scans every advertisement, sorting what it hears into session packets and other packets.
 */
class BleController(private val context: Context, private val listener: Listener) {

    interface Listener {
        fun onLog(line: String)
        fun onAdvertiseStatus(status: String)
        fun onScanStatus(status: String)
        fun onSessionPacket(rssi: Int, atElapsedMs: Long)
        fun onOtherPacket(serviceUuid: UUID?)
        fun onRadioFailure(kind: RadioFailure, detail: String)
    }

    enum class RadioFailure { NO_BLUETOOTH, BLUETOOTH_OFF, CANNOT_ADVERTISE, PERMISSION, SCAN_FAILED, ADVERTISE_FAILED }

    private var uuid: UUID? = null
    private var nonce: Byte = 0
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) = advertiseStatus("Running")

        override fun onStartFailure(errorCode: Int) {
            advertiser = null
            advertiseStatus("Failed (error $errorCode)")
            fail(RadioFailure.ADVERTISE_FAILED, "This phone could not start advertising (error $errorCode). Your friend cannot hear it.")
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = handle(result)

        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach(::handle)

        override fun onScanFailed(errorCode: Int) {
            scanner = null
            scanStatus("Failed (error $errorCode)")
            fail(RadioFailure.SCAN_FAILED, "This phone could not start scanning (error $errorCode). It cannot hear your friend.")
        }
    }

    fun start(uuid: UUID, nonce: Byte) {
        if (advertiser != null || scanner != null) stop()
        this.uuid = uuid
        this.nonce = nonce
        listener.onLog("radio start uuid=$uuid")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return fail(RadioFailure.NO_BLUETOOTH, "This phone has no Bluetooth radio.")
        try {
            if (!adapter.isEnabled) {
                return fail(RadioFailure.BLUETOOTH_OFF, "Bluetooth is off. Turn it on, then tap Resume.")
            }
            val leAdvertiser = adapter.bluetoothLeAdvertiser
            if (leAdvertiser == null) {
                advertiseStatus("Failed: no LE advertiser")
                return fail(RadioFailure.CANNOT_ADVERTISE, "This phone cannot advertise over Bluetooth LE, so your friend cannot hear it.")
            }
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build()
            // No device name, so the 128-bit UUID and the manufacturer data fit in 31 bytes.
            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid(uuid))
                .addManufacturerData(AdvertisingParser.MANUFACTURER_ID, byteArrayOf(AdvertisingParser.MAGIC, nonce))
                .build()
            leAdvertiser.startAdvertising(settings, data, advertiseCallback)
            advertiser = leAdvertiser
            // No filter: other devices are counted too.
            val leScanner = adapter.bluetoothLeScanner
            leScanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
            scanner = leScanner
            scanStatus("Running")
        } catch (e: SecurityException) {
            if (advertiser == null) advertiseStatus("Permission denied")
            scanStatus("Permission denied")
            fail(RadioFailure.PERMISSION, "Android refused the Bluetooth permission. Allow Nearby devices in app settings, then tap Resume.")
        }
    }

    fun stop() {
        try {
            advertiser?.stopAdvertising(advertiseCallback)
            scanner?.stopScan(scanCallback)
        } catch (e: RuntimeException) {
            // Refused, or Bluetooth is already off, which ends both anyway.
            listener.onLog("radio stop: ${e.message}")
        }
        advertiser = null
        scanner = null
        advertiseStatus("Stopped")
        scanStatus("Stopped")
    }

    private fun handle(result: ScanResult) {
        val bytes = result.scanRecord?.bytes ?: return
        val parsed = AdvertisingParser.parse(bytes)
        if (uuid !in parsed.serviceUuids) {
            listener.onOtherPacket(parsed.serviceUuids.firstOrNull())
            return
        }
        // This phone's own advertisement, heard by its own scanner.
        if (AdvertisingParser.isOwnNonce(parsed.manufacturerPayloads[AdvertisingParser.MANUFACTURER_ID], nonce)) return
        listener.onSessionPacket(result.rssi, result.timestampNanos / 1_000_000)
    }

    private fun advertiseStatus(status: String) {
        listener.onLog("advertise: $status")
        listener.onAdvertiseStatus(status)
    }

    private fun scanStatus(status: String) {
        listener.onLog("scan: $status")
        listener.onScanStatus(status)
    }

    private fun fail(kind: RadioFailure, detail: String) {
        listener.onLog("radio failure $kind: $detail")
        listener.onRadioFailure(kind, detail)
    }
}
