/*
 * Compose UI tests for DevicesScreen and SpeedScreen under Robolectric, run against loopback so
 * discovery, the internet speed test and the peer test do real network work. AppTaskController
 * holds results in flows that outlive each test, so every test resets the values it checks before
 * composing. Assertions poll the semantics tree with waitUntil while background work runs. toggles
 * collects the values that SpeedScreen's toggle callback passes out.
 */
package com.quatara.basnet.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.quatara.basnet.BasNetApp
import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.sinks.AppConfig
import com.quatara.basnet.core.sinks.SinkConfig
import com.quatara.basnet.core.speed.PeerProtocol
import com.quatara.basnet.platform.state.AppTaskController
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import com.quatara.basnet.ui.screens.DevicesScreen
import com.quatara.basnet.ui.screens.SpeedScreen
import com.quatara.basnet.ui.theme.BasNetTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DevicesSpeedTest {
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BasNetApp>()
    private val scanner = AndroidWifiScanner(app)
    private val toggles = mutableListOf<Boolean>()

    /**
     * A substring match that returns false instead of failing when nothing matches, which lets
     * waitUntil poll it.
     */
    private fun exists(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun speedScreen() = compose.setContent {
        // The trailing lambda receives the toggle's new value.
        BasNetTheme { SpeedScreen(app.dataStore, WifiStatus(ip = "127.0.0.1"), ScanAnalysis(), scanner, false) { toggles += it } }
    }

    @Test
    fun discoveryListsTheLoopbackSubnet() {
        // Clears hosts left over from an earlier test, since the controller's state outlives each
        // compose rule.
        AppTaskController.lanHosts.value = emptyList()
        compose.setContent { BasNetTheme { DevicesScreen("127.0.0.1", 29, "127.0.0.2", scanner) } }
        // The header is formatted from the address, prefix and gateway passed in.
        compose.onNodeWithText("127.0.0.1/29 · gateway 127.0.0.2").assertExists()
        compose.onNodeWithText("Start Discovery").performClick()
        // The /29 loopback block has six hosts, .1 to .6. Discovery can take seconds, so the wait
        // allows up to 15 s.
        compose.waitUntil(15_000) { exists("6 hosts found") }
        // Progress ends at 1f once all hosts are probed.
        assertEquals(1f, AppTaskController.lanScanProgress.value)
        compose.onNodeWithText("GATEWAY").assertExists()
        compose.onNodeWithText("THIS DEVICE").assertExists()
        compose.onNodeWithText("127.0.0.6").assertExists()
    }

    @Test
    fun noAddressMeansNoScan() {
        compose.setContent { BasNetTheme { DevicesScreen("", null, "", scanner) } }
        // An empty address with no prefix shows the not-connected notice and hides the discovery
        // button.
        compose.onNodeWithText("Not connected: no IPv4 address to scan from").assertExists()
        compose.onNodeWithText("Start Discovery").assertDoesNotExist()
    }

    @Test
    fun internetTestAgainstTheStandInAddsHistory() {
        // Reading shared makes sure the local server exists before the test starts.
        StandInServer.shared
        AppTaskController.speedResult.value = null
        val sink = java.io.File(app.filesDir, "sink.jsonl")
        app.dataStore.saveConfig(AppConfig(sinks = listOf(SinkConfig("file", path = sink.path))))
        speedScreen()
        compose.onNodeWithText("No speed test runs recorded yet.").assertExists()
        compose.onNodeWithText("Start Internet Test").performClick()
        compose.waitUntil(30_000) { exists("Internet (cloudflare)") }
        compose.onNodeWithText("Internet Result (127.0.0.1)").assertExists()
        assertTrue(AppTaskController.speedResult.value!!.downloadMbps > 0)
        // The finished run is also written to the file sink as a history event.
        assertTrue(sink.readText().contains("\"event\":\"history\""))
        compose.onNodeWithText("Clear History").performClick()
        compose.onNodeWithText("No speed test runs recorded yet.").assertExists()
        assertTrue(app.dataStore.loadHistory().isEmpty())
    }

    @Test
    fun peerTestsAgainstAServerAndAClosedPort() {
        AppTaskController.speedResult.value = null
        speedScreen()
        compose.onNodeWithText("Peer IP (e.g. 10.0.0.12)").performTextInput("127.0.0.1")
        compose.onNodeWithText("Run Peer Test").performClick()
        // Nothing is listening on the peer port yet, so the first run fails and adds no history.
        compose.waitUntil(15_000) { exists("Test failed:") }
        assertTrue(app.dataStore.loadHistory().isEmpty())

        // servePeer runs on the IO dispatcher in its own scope, which the finally block cancels.
        val server = CoroutineScope(Dispatchers.IO).apply { launch { PeerProtocol.servePeer() } }
        try {
            // Gives the server time to bind before the second run.
            Thread.sleep(300)
            compose.onNodeWithText("Run Peer Test").performClick()
            // Port 5299 appears in the labels. The peer test runs several payloads, so the wait
            // allows up to 60 s.
            compose.waitUntil(60_000) { exists("Peer 127.0.0.1:5299") }
            compose.onNodeWithText("Peer Result (127.0.0.1:5299)").assertExists()
            // The result list includes a 50 MiB transfer.
            assertTrue(exists("50 MiB: "))
            assertEquals(1, app.dataStore.loadHistory().size)
        } finally {
            server.cancel()
        }
        // Clicking the single toggleable node reports true to the callback.
        compose.onNode(isToggleable()).performClick()
        assertEquals(listOf(true), toggles)
    }
}
