/*
 * Compose UI tests for NetworksScreen, ChannelsScreen and ToolsScreen, fed with a fixed scan of
 * three APs. The channel data comes from WifiUtils.analyzeChannels on the same list, so the
 * screen's recommendations match what the core computes. The tools test writes roam and history
 * entries to the app's DataStore and drives a shadow BLE adapter through the screen's scan
 * buttons. It then reads the shared report out of the chooser intent that was started.
 */
package com.quatara.basnet.ui

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quatara.basnet.BasNetApp
import com.quatara.basnet.core.model.RoamRecord
import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.model.ScanAp
import com.quatara.basnet.core.model.SpeedResult
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.wifi.WifiUtils
import com.quatara.basnet.platform.ble.BleScanner
import com.quatara.basnet.ui.screens.ChannelsScreen
import com.quatara.basnet.ui.screens.NetworksScreen
import com.quatara.basnet.ui.screens.ToolsScreen
import com.quatara.basnet.ui.theme.BasNetTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ScanChannelsToolsTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Two fresh APs and one stale AP with an empty SSID: one on 5 GHz and two on 2.4 GHz.
     */
    private val aps = listOf(
        ScanAp(ssid = "Lab", bssid = "AA:00:00:00:00:01", band = "5", channel = 36, freq = 5180.0, signalDbm = -50.0, security = "WPA2"),
        ScanAp(ssid = "Cafe", bssid = "AA:00:00:00:00:02", band = "2.4", channel = 1, freq = 2412.0, signalDbm = -60.0, security = "Open"),
        ScanAp(ssid = "", bssid = "AA:00:00:00:00:03", band = "2.4", channel = 6, freq = 2437.0, signalDbm = -80.0, stale = true),
    )
    /**
     * count 3 and freshCount 2 match the list, since one entry is stale.
     */
    private val analysis = ScanAnalysis(count = 3, freshCount = 2, aps = aps, bandCounts = mapOf("2.4" to 2, "5" to 1), bands = WifiUtils.analyzeChannels(aps))

    @Test
    fun scanListsFiltersAndRescans() {
        var rescans = 0
        compose.setContent { BasNetTheme { NetworksScreen(analysis) { rescans++ } } }
        compose.onNodeWithText("Lab").assertExists()
        // The empty SSID is shown as (hidden), and the stale flag as a stale tag.
        compose.onNodeWithText("(hidden)").assertExists()
        compose.onNodeWithText("stale").assertExists()
        // Filter chips carry per-band counts; the 5 GHz filter leaves only Lab.
        compose.onNodeWithText("5 GHz (1)").performClick()
        compose.onNodeWithText("Cafe").assertDoesNotExist()
        compose.onNodeWithText("Lab").assertExists()
        compose.onNodeWithText("All (3)").performClick()
        // Back on All, the lower-case query "caf" still matches Cafe, so the search ignores case.
        compose.onNodeWithText("Search SSID, BSSID, vendor").performTextInput("caf")
        compose.onNodeWithText("Cafe").assertExists()
        compose.onNodeWithText("Lab").assertDoesNotExist()
        compose.onNodeWithContentDescription("Re-scan").performClick()
        // The re-scan button calls the callback once per tap.
        assertEquals(1, rescans)
    }

    @Test
    fun channelsShowTheRecommendationPerBand() {
        compose.setContent { BasNetTheme { ChannelsScreen(analysis) } }
        val rec24 = analysis.bands.getValue("2.4")
        compose.onNodeWithText("Channel ${rec24.recommended}").assertExists()
        // The score text must match the recommended score's toString form exactly.
        compose.onNodeWithText(rec24.recommendedScore.toString()).assertExists()
        // Switches to the 5 GHz tab, which is labelled with its AP count.
        compose.onNodeWithText("5 GHz (1 APs)").performClick()
        compose.onNodeWithText("Channel ${analysis.bands.getValue("5").recommended}").assertExists()
        // The 2.4 and 5 GHz bands use different channel numbers, so their recommendations differ.
        assertTrue(rec24.recommended != analysis.bands.getValue("5").recommended)
    }

    @Test
    fun toolsMonitorRoamingBleAndExport() {
        val app = ApplicationProvider.getApplicationContext<BasNetApp>()
        val store = app.dataStore
        // A roam within Lab from −60 to −70 dBm, a 10 dB loss, which the Roaming tab labels
        // premature roam.
        store.addRoamEvent(RoamRecord("2026-12-01T10:00:00Z", "AA:00:00:00:00:01", "AA:00:00:00:00:02", "Lab", -60.0, -70.0))
        // A stored history entry that the exported report lists with its download rate.
        store.addHistory(SpeedResult(engine = "cloudflare", downloadMbps = 321.0, ts = "2026-12-01T10:00:00Z"))
        val ble = BleScanner(app)
        val toggles = mutableListOf<Boolean>()
        val status = WifiStatus(connected = true, ssid = "Lab")
        // ToolsScreen starts with the monitor reported off, and its callback records each toggle.
        compose.setContent { BasNetTheme { ToolsScreen(status, analysis, store, ble, false) { toggles += it } } }

        compose.onNodeWithText("Tools & Diagnostics").assertExists()
        // The monitor switch starts off, and tapping it asks for true.
        compose.onNode(isToggleable()).assertIsOff().performClick()
        assertEquals(listOf(true), toggles)

        compose.onNodeWithText("Roaming").performClick()
        compose.onNodeWithText("premature roam").assertExists()
        compose.onNodeWithText("Clear Events").performClick()
        // Clearing removes the events from the store as well as from the screen.
        compose.onNodeWithText("No Roaming Transitions Tracked").assertExists()
        assertTrue(store.loadRoamEvents().isEmpty())

        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // The adapter must be enabled before Start Scan, which registers the one callback used
        // below.
        shadowOf(adapter).setEnabled(true)
        compose.onNodeWithText("BLE (0)").performClick()
        compose.onNodeWithText("Start Scan").performClick()
        // An advertisement whose name the screen shows as Tag, next to the address.
        val tag = byteArrayOf(4, 0x09) + "Tag".toByteArray()
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(0, ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(tag), -65, 0L))
        compose.onNodeWithText("Tag (00:11:22:33:44:55)").assertExists()
        compose.onNodeWithText("Stop Scan").performClick()
        // Stop Scan unregisters the callback, and the button label switches back.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        compose.onNodeWithText("Start Scan").assertExists()

        compose.onNodeWithText("Export").performClick()
        compose.onNodeWithText("Generate & Share Text Report").performClick()
        // Sharing goes through a chooser whose EXTRA_INTENT carries the report text.
        val chooser = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val report = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report includes the SSID line, one line per AP and the stored history with its rate.
        assertTrue(report.contains("SSID:      Lab"))
        assertTrue(report.contains("- Cafe |"))
        assertTrue(report.contains("cloudflare: ↓ 321.0 Mbps"))
    }
}
