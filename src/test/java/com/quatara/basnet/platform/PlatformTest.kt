/*
 * Tests the Android-facing adapters under Robolectric shadows: AndroidWifiScanner's link status,
 * scan analysis and ping, BleScanner's decoding of advertisements, and SubnetDiscovery over
 * loopback. Wi-Fi state comes from TestWifi.connect and from scan results set on the shadow
 * WifiManager. BLE results are pushed straight into the callback that startScan registers. One
 * scanner instance is used within a test, so the second scan analysis is merged with the first.
 */
package com.quatara.basnet.platform

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import com.quatara.basnet.TestWifi
import com.quatara.basnet.platform.ble.BleScanner
import com.quatara.basnet.platform.lan.SubnetDiscovery
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scanner = AndroidWifiScanner(context)

    @Test
    fun statusWithoutWifiIsNotConnected() = runBlocking {
        // With no connection set up, getStatus reports not connected with a readable error instead
        // of throwing.
        val status = scanner.getStatus()
        assertFalse(status.connected)
        assertEquals("Not connected to Wi-Fi", status.error)
    }

    @Test
    fun statusOfAConnectedLink() = runBlocking {
        // The expectations below follow from the connection that TestWifi.connect sets up with its
        // defaults.
        TestWifi.connect()
        val s = scanner.getStatus()
        assertTrue(s.connected)
        assertEquals("Lab", s.ssid)
        assertEquals("AA:BB:CC:00:00:01", s.bssid)
        assertEquals("5", s.band)
        assertEquals(36, s.channel)
        assertEquals("Wi-Fi 6", s.standard)
        assertEquals(-55.0, s.signalDbm!!, 0.0)
        assertEquals(40.0, s.snrDb!!, 0.0)
        assertEquals(433.0, s.txBitrateMbps!!, 0.0)
        assertEquals(390.0, s.rxBitrateMbps!!, 0.0)
        assertEquals("127.0.0.1", s.ip)
        assertEquals(29, s.prefix)
        assertEquals("127.0.0.2", s.gateway)
        assertEquals(listOf("127.0.0.53"), s.dnsServers)
        assertEquals(2, s.gatewayPing!!.received)
        assertEquals("127.0.0.1", s.internetPing!!.host)
        assertEquals(0.0, s.internetPing!!.packetLossPercent, 0.0)
    }

    @Test
    fun scanAnalysisLabelsCountsAndKeepsStaleEntries() = runBlocking {
        // The connected BSSID is the same as AP a's, so a becomes the connected AP in the
        // analysis.
        TestWifi.connect(bssid = "f0:18:98:00:00:01")
        val wifi = shadowOf(context.getSystemService(WifiManager::class.java))
        val a = TestWifi.scanResult("Lab", "f0:18:98:00:00:01", 5180, -55, "[WPA2-PSK-CCMP][ESS]")
        val b = TestWifi.scanResult("Lab", "00:00:0c:00:00:02", 2437, -70, "[WPA2-EAP-CCMP][ESS]")
        val c = TestWifi.scanResult("", "00:00:0c:00:00:03", 2412, -80, "[WPA3-SAE][WPA2-PSK]")
        val d = TestWifi.scanResult("Cafe", "00:00:0c:00:00:04", 2462, -60, "[ESS]")
        // Three APs are on 2.4 GHz (2437, 2412 and 2462 MHz) and one is on 5 GHz (5180 MHz). The 6
        // GHz count is still listed, as 0.
        wifi.setScanResults(listOf(a, b, c, d))
        val first = scanner.getScanAnalysis(false)
        assertEquals(4, first.count)
        assertEquals(mapOf("2.4" to 3, "5" to 1, "6" to 0), first.bandCounts)
        val bySsid = first.aps.associateBy { it.bssid }
        // Security labels come from the capability strings. PSK gives WPA2, EAP adds 802.1X, a
        // WPA3 entry outranks WPA2 in the same string, and ESS alone means Open.
        assertEquals("WPA2", bySsid.getValue("F0:18:98:00:00:01").security)
        assertEquals("WPA2 802.1X", bySsid.getValue("00:00:0C:00:00:02").security)
        assertEquals("WPA3", bySsid.getValue("00:00:0C:00:00:03").security)
        // An empty SSID marks the AP hidden; the map is keyed by upper-cased BSSIDs.
        assertTrue(bySsid.getValue("00:00:0C:00:00:03").hidden)
        assertEquals("Open", bySsid.getValue("00:00:0C:00:00:04").security)
        assertEquals("Apple, Inc.", bySsid.getValue("F0:18:98:00:00:01").vendor)
        assertEquals("F0:18:98:00:00:01", first.connected!!.bssid)
        // These are the channels of all APs carrying the connected SSID Lab: 36 from a and 6 from
        // b, sorted ascending.
        assertEquals(listOf(6, 36), first.connectedSsidChannels)
        assertNotNull(first.bands.getValue("2.4").recommended)

        // AP d is left out of the second scan.
        wifi.setScanResults(listOf(a, b, c))
        val second = scanner.getScanAnalysis(false)
        // The merged cache still holds four APs. Only three were fresh, and d is kept but marked
        // stale.
        assertEquals(4, second.count)
        assertEquals(3, second.freshCount)
        assertTrue(second.aps.single { it.bssid == "00:00:0C:00:00:04" }.stale)
    }

    @Test
    fun pingHostOnLoopbackAndOnAnAddressThatNeverAnswers() = runBlocking {
        // Three echoes to loopback all return, so loss is 0 % and min ≤ avg ≤ max holds.
        val ok = scanner.pingHost("127.0.0.1", 3)
        assertEquals(3, ok.received)
        assertEquals(0.0, ok.packetLossPercent, 0.0)
        assertTrue(ok.minRttMs!! <= ok.avgRttMs!! && ok.avgRttMs!! <= ok.maxRttMs!!)
        // An IPv6 literal with no closing bracket fails before any packet is sent.
        val lost = scanner.pingHost("[::1", 2)
        assertEquals(0, lost.received)
        // With nothing received, loss is 100 % and no average can be formed.
        assertEquals(100.0, lost.packetLossPercent, 0.0)
        assertNull(lost.avgRttMs)
    }

    @Test
    fun bleBeaconsAreDecodedSortedAndReplaced() {
        val ble = BleScanner(context)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // startScan registers exactly one callback on the shadow LE scanner, and results are then
        // delivered to it by hand.
        ble.startScan()
        val callback: ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        fun deliver(address: String, rssi: Int, adv: ByteArray) = callback.onScanResult(
            0,
            ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(adv), rssi, 0L),
        )
        val uuid = ByteArray(16) { (0x10 + it).toByte() }
        val ibeacon = byteArrayOf(26, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + uuid + byteArrayOf(0x00, 0x07, 0x01, 0x02, 0xC5.toByte())
        val url = "example.org".toByteArray()
        val eddystone = byteArrayOf(3, 0x03, 0xAA.toByte(), 0xFE.toByte(), (6 + url.size).toByte(), 0x16, 0xAA.toByte(), 0xFE.toByte(), 0x10, 0xEB.toByte(), 0x03) + url
        // The iBeacon sender arrives weaker (−80 dBm) than the Eddystone sender (−60 dBm).
        deliver("00:11:22:33:44:01", -80, ibeacon)
        deliver("00:11:22:33:44:02", -60, eddystone)

        val devices = ble.devices.value
        // Devices are ordered strongest first, so the Eddystone sender leads.
        assertEquals(listOf("00:11:22:33:44:02", "00:11:22:33:44:01"), devices.map { it.address })
        val beacon = devices[1]
        assertTrue(beacon.isIBeacon)
        // The expected UUID, major, minor and company are the values packed into the iBeacon frame
        // built above.
        assertEquals("10111213-1415-1617-1819-1a1b1c1d1e1f", beacon.iBeaconUuid)
        assertEquals(7, beacon.iBeaconMajor)
        assertEquals(258, beacon.iBeaconMinor)
        assertEquals("Apple, Inc.", beacon.company)
        assertTrue(devices[0].isEddystone)
        // The URL frame is reported as a full URL, scheme included.
        assertEquals("https://example.org", devices[0].eddystoneUrl)

        // The same address now arrives at −50 dBm. Its entry is replaced rather than added, and it
        // moves ahead of the −60 dBm device.
        deliver("00:11:22:33:44:01", -50, ibeacon)
        assertEquals(listOf("00:11:22:33:44:01", "00:11:22:33:44:02"), ble.devices.value.map { it.address })
        assertEquals(2, ble.devices.value.size)
    }

    @Test
    fun subnetDiscoveryOnALoopbackSubnet() = runBlocking {
        val progress = mutableListOf<Pair<Int, Int>>()
        // Appends are synchronized so that calls from different threads cannot corrupt the list.
        val hosts = SubnetDiscovery.discoverSubnet("127.0.0.1", 29, "127.0.0.2") { done, total -> synchronized(progress) { progress += done to total } }
        assertEquals((1..6).map { "127.0.0.$it" }, hosts.map { it.ip })
        assertTrue(hosts.single { it.ip == "127.0.0.2" }.isGateway)
        assertTrue(hosts.single { it.ip == "127.0.0.1" }.isSelf)
        assertEquals(1, hosts.count { it.isGateway })
        // The largest progress report is 6 of 6, so every host was counted as done.
        assertEquals(6 to 6, progress.maxByOrNull { it.first })
        assertTrue(hosts.all { it.pingMs != null })
    }
}
