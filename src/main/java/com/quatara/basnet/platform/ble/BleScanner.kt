/*
 * Runs a Bluetooth LE scan and publishes the devices it sees as a StateFlow list. startScan clears
 * earlier results and registers a single shared callback, and stopScan unregisters that same
 * callback. For each advertisement, the callback parses manufacturer data, service UUIDs and
 * service data into a BleDeviceItem with a rough distance, stores it by device address, and
 * republishes every stored item sorted by signal strength. Exceptions from starting or stopping
 * are swallowed, so a missing adapter or permission just yields no results.
 */
package com.quatara.basnet.platform.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.quatara.basnet.core.model.BleDeviceItem
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BleScanner(private val context: Context) {

    /**
     * The safe cast gives null where the service is absent, and every later use is null-safe, so
     * scanning then does nothing.
     */
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter get() = bluetoothManager?.adapter

    private val _devices = MutableStateFlow<List<BleDeviceItem>>(emptyList())
    val devices: StateFlow<List<BleDeviceItem>> = _devices

    /**
     * Keyed by address, so repeated advertisements from one device replace its entry rather than
     * adding duplicates.
     */
    private val detected = mutableMapOf<String, BleDeviceItem>()

    @SuppressLint("MissingPermission")
    fun startScan() {
        // Each scan session starts from an empty list, so devices from an earlier session are not
        // shown.
        detected.clear()
        _devices.value = emptyList()
        try {
            val scanner = bluetoothAdapter?.bluetoothLeScanner
            // The same callback instance must reach stopScan, or that scan keeps running.
            scanner?.startScan(scanCallback)
        } catch (e: Exception) {
            // Permission denied or BT off
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: Exception) {}
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val address = device.address ?: return
            // The advertised name wins over the device's own name, and the value is empty when
            // neither exists.
            val name = result.scanRecord?.deviceName ?: device.name ?: ""
            val rssi = result.rssi
            // A missing TX power is mapped to null, and the distance estimate falls back to -59.
            val txPower = if (result.txPower != ScanResult.TX_POWER_NOT_PRESENT) result.txPower else null
            var companyName = ""
            var isIBeacon = false
            var beaconUuid = ""
            var beaconMajor = 0
            var beaconMinor = 0
            var appleServiceType = ""
            var eddystoneUrl = ""
            var isEddystone = false

            // Manufacturer data
            val mfrSparse = result.scanRecord?.manufacturerSpecificData
            if (mfrSparse != null && mfrSparse.size() > 0) {
                // Only the first manufacturer entry is read, even if the record carries several.
                val mfrId = mfrSparse.keyAt(0)
                companyName = COMPANY_NAMES[mfrId] ?: "0x%04X".format(mfrId)
                val data = mfrSparse.valueAt(0)

                // iBeacon detection
                if (mfrId == 0x4C && data != null && data.size >= 23 && data[0].toInt() == 0x02 && data[1].toInt() == 0x15) {
                    isIBeacon = true
                    val buf = java.nio.ByteBuffer.wrap(data)
                    buf.position(2)
                    val high = buf.long
                    val low = buf.long
                    beaconUuid = java.util.UUID(high, low).toString()
                    // Masking keeps values above 32767 positive, so bytes FF FF give 65535 rather
                    // than -1.
                    beaconMajor = buf.short.toInt() and 0xFFFF
                    beaconMinor = buf.short.toInt() and 0xFFFF
                } else if (mfrId == 0x4C && data != null && data.isNotEmpty()) {
                    // Apple subtypes
                    val subType = data[0].toInt() and 0xFF
                    appleServiceType = when (subType) {
                        0x02 -> "iBeacon"
                        0x05 -> "AirDrop"
                        0x07 -> "AirPods/Nearby"
                        0x09, 0x0A -> "AirPlay"
                        0x0C -> "Handoff"
                        0x10 -> "Nearby Info"
                        0x12 -> "Find My"
                        else -> "Apple Type $subType"
                    }
                }
            }

            // Service UUIDs
            val serviceUuids = result.scanRecord?.serviceUuids?.map { it.uuid.toString() } ?: emptyList()

            // Eddystone URL extraction from service data
            for (uuid in serviceUuids) {
                // Any UUID string containing these letters matches, and the flag is set even when
                // no URL frame decodes.
                if (uuid.contains("feaa", ignoreCase = true)) {
                    val eddUuid = android.os.ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")
                    val sd = result.scanRecord?.getServiceData(eddUuid)
                    if (sd != null && sd.size >= 3 && sd[0].toInt() == 0x10) {
                        val schemes = listOf("http://www.", "https://www.", "http://", "https://")
                        // Scheme codes outside 0..3 give no prefix. In the remaining bytes, codes
                        // 0..13 expand to domain endings and other bytes are taken as-is.
                        val prefix = schemes.getOrElse(sd[2].toInt() and 0xFF) { "" }
                        val endings = listOf(".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov")
                        // Bytes are signed here, so values 0x80 and above miss the endings list
                        // and fall back to their unsigned character.
                        eddystoneUrl = prefix + sd.sliceArray(3 until sd.size).joinToString("") { endings.getOrNull(it.toInt()) ?: (it.toInt() and 0xFF).toChar().toString() }
                    }
                    isEddystone = true
                    break
                }
            }

            // Distance estimate. An advertised TX power is measured at 0 m, and 41 dB less gives
            // the one-metre reference.
            val ref = txPower?.let { it - 41 } ?: -59
            // The result is rounded to one decimal. With ref -59 and rssi -83, (−59 + 83) / 24 = 1
            // gives 10^1 = 10.0 m, and rssi -59 gives 1.0 m.
            val distance = ((10.0.pow((ref - rssi) / 24.0)) * 10.0).roundToInt() / 10.0

            val item = BleDeviceItem(
                address = address,
                name = name,
                rssi = rssi,
                txPower = txPower,
                distanceM = distance,
                vendor = companyName,
                company = companyName,
                serviceUuids = serviceUuids,
                isIBeacon = isIBeacon,
                iBeaconUuid = beaconUuid,
                iBeaconMajor = beaconMajor,
                iBeaconMinor = beaconMinor,
                isEddystone = isEddystone,
                eddystoneUrl = eddystoneUrl,
                appleType = appleServiceType
            )

            // Results may arrive off the main thread, so the map update and republish happen
            // together under the map's lock.
            synchronized(detected) {
                detected[address] = item
                // The whole list is rebuilt on every result, strongest signal first.
                _devices.value = detected.values.sortedByDescending { it.rssi }
            }
        }
    }

    /**
     * IDs not listed here show as four-digit hex, so 0x4 becomes "0x0004". Callbacks only arrive
     * after construction, so this map is always set before use.
     */
    private val COMPANY_NAMES = mapOf(
        0x004C to "Apple, Inc.", 0x0006 to "Microsoft", 0x00E0 to "Google",
        0x0075 to "Samsung", 0x0059 to "Nordic Semi", 0x0087 to "Garmin",
        0x01DA to "Logitech", 0x02E5 to "Espressif", 0x0397 to "Xiaomi",
        0x0224 to "Sonos", 0x03DA to "Bose", 0x0442 to "Ubiquiti"
    )
}
