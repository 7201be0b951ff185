/*
 * Composes OverviewScreen and AboutScreen directly and feeds them through Compose state and plain
 * lambdas. A test can therefore change the Wi-Fi status or the update info and watch the screen
 * recompose without an activity. Link details, the Troubleshoot ladder, latency probing of saved
 * targets and both update download paths are each checked from the rendered text. Download clicks
 * are captured as URLs in a list rather than acted on. Tests that use the network start the shared
 * local server and clear AppTaskController values first.
 */
package com.quatara.basnet.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.quatara.basnet.BasNetApp
import com.quatara.basnet.TestWifi
import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.sinks.AppConfig
import com.quatara.basnet.platform.state.AppTaskController
import com.quatara.basnet.platform.updater.AppUpdateInfo
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import com.quatara.basnet.ui.screens.AboutScreen
import com.quatara.basnet.ui.screens.OverviewScreen
import com.quatara.basnet.ui.theme.BasNetTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SignalAboutTest {
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BasNetApp>()
    private val scanner = AndroidWifiScanner(app)
    /**
     * An update newer than the current 1.0.0, with a download URL on the local server's default
     * port; tests only compare this URL with what the download callback receives.
     */
    private val update = AppUpdateInfo(isAvailable = true, currentVersion = "1.0.0", latestVersion = "2.0.0", downloadUrl = "http://127.0.0.1:18089/update/basnet.apk")

    /**
     * Substring match over all nodes that returns false instead of failing, for use inside
     * waitUntil.
     */
    private fun exists(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Composes OverviewScreen with the given status; by default there is no update and download
     * clicks are ignored.
     */
    private fun signal(status: WifiStatus, updateInfo: AppUpdateInfo? = null, onDownload: (String) -> Unit = {}) =
        compose.setContent { BasNetTheme { OverviewScreen(status, scanner, app.dataStore, updateInfo, onDownload) {} } }

    @Test
    fun connectedAndDisconnectedLinks() {
        // The status lives in mutable state so the reassignment below recomposes the same screen
        // in place.
        var status by androidx.compose.runtime.mutableStateOf(WifiStatus(connected = true, ssid = "Lab", band = "5", channel = 36, width = 80, signalDbm = -57.0))
        compose.setContent { BasNetTheme { OverviewScreen(status, scanner, app.dataStore, null, {}) {} } }
        compose.onNodeWithText("Lab").assertExists()
        // Band "5", channel 36 and width 80 render together on one line; the -57.0 signal below is
        // shown without its decimal.
        compose.onNodeWithText("5 GHz · ch 36 (80 MHz)").assertExists()
        compose.onNodeWithText("-57 dBm").assertExists()
        // A status holding only an error shows the not-connected heading and the error text, and
        // the old SSID must be gone.
        status = WifiStatus(error = "Not connected to Wi-Fi")
        compose.onNodeWithText("Not connected").assertExists()
        compose.onNodeWithText("Not connected to Wi-Fi").assertExists()
        compose.onNodeWithText("Lab").assertDoesNotExist()
    }

    @Test
    fun troubleshootRunsTheLadderAndDismissClearsIt() {
        StandInServer.shared
        // diagResult is shared across tests and is cleared here so the wait below reacts only to
        // this run; the ladder's HTTPS layer reaches the local server started just above.
        AppTaskController.diagResult.value = null
        TestWifi.connect()
        signal(runBlocking { scanner.getStatus() })
        compose.onNodeWithText("Troubleshoot").performClick()
        // The ladder finishes after the click, so the test waits up to 20 s for the result header.
        compose.waitUntil(20_000) { exists("Diagnosis: ") }
        compose.onNodeWithText("Diagnosis: PASS").assertExists()
        compose.onNodeWithText("Every layer passed").assertExists()
        compose.onNodeWithText("Gateway reachability").assertExists()
        compose.onNodeWithText("HTTPS").assertExists()
        compose.onNodeWithText("Dismiss").performClick()
        // Dismiss removes the layer list along with the result.
        compose.onNodeWithText("Gateway reachability").assertDoesNotExist()
    }

    @Test
    fun latencyTargetsFromTheSavedConfig() {
        // The saved targets mix the name gateway with a literal address; the status below supplies
        // the gateway's own address.
        app.dataStore.saveConfig(AppConfig(latencyTargets = listOf("gateway", "127.0.0.3")))
        signal(WifiStatus(connected = true, ssid = "Lab", gateway = "127.0.0.2"))
        compose.onNodeWithText("Probe Targets").performClick()
        // A literal target is shown with itself in parentheses, while gateway is shown with the
        // status's gateway address.
        compose.waitUntil(10_000) { exists("127.0.0.3 (127.0.0.3)") }
        compose.onNodeWithText("gateway (127.0.0.2)").assertExists()
    }

    @Test
    fun availableUpdateOffersTheDownload() {
        val urls = mutableListOf<String>()
        signal(WifiStatus(), update) { urls += it }
        compose.onNodeWithText("Update available: v2.0.0").assertExists()
        compose.onNodeWithText("Download Update").performClick()
        // The click hands the update's URL to the callback exactly once.
        assertEquals(listOf(update.downloadUrl), urls)
    }

    @Test
    fun aboutChecksShowsTheSpinnerAndDownloads() {
        // checks counts calls to the check callback, while checking and info are mutable state
        // that the test flips to move AboutScreen through its checking and update-found states.
        var checks = 0
        val urls = mutableListOf<String>()
        var checking by androidx.compose.runtime.mutableStateOf(false)
        var info by androidx.compose.runtime.mutableStateOf<AppUpdateInfo?>(null)
        compose.setContent {
            BasNetTheme { AboutScreen(WifiStatus(), ScanAnalysis(), scanner, app.dataStore, info, checking, { checks++ }) { urls += it } }
        }
        compose.onNodeWithText("BasNet Droid").assertExists()
        compose.onNodeWithText("Version 1.0.0").assertExists()
        compose.onNodeWithText("Check for updates").performClick()
        // One click calls the check callback once; the screen does not set checking itself, so the
        // test does that next.
        assertEquals(1, checks)
        checking = true
        compose.onNodeWithText("Checking...").assertExists()
        checking = false
        info = update
        // With checking off and info set, the screen offers the new version and its download.
        compose.onNodeWithText("Version 2.0.0 is available").assertExists()
        compose.onNodeWithText("Download & Install").performClick()
        assertEquals(listOf(update.downloadUrl), urls)
    }
}
