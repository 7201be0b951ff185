/*
 * Launches MainActivity with ActivityScenario and checks the app as a whole. It covers the header,
 * every tab's screen, the side rail on wide layouts, header polling of the Wi-Fi link, the About
 * shortcut from an intent extra, the banner of a running speed test and the update marker on
 * About. An empty compose rule is used because the activity sets its own content, which the rule
 * then finds. Tests that need the network start the shared local server. The update test writes
 * its version document into that server's folder and deletes it afterwards.
 */
package com.quatara.basnet.ui

import android.content.Intent
import android.content.res.Configuration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quatara.basnet.TestWifi
import com.quatara.basnet.platform.state.AppTaskController
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * NAV_TO_ABOUT is always put on the intent, false unless a test asks for About.
     */
    private fun launch(navToAbout: Boolean = false): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("NAV_TO_ABOUT", navToAbout),
    )

    private fun exists(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Counts nodes with the Tab role: the narrow layout has none, and the wide layout's rail has
     * 8.
     */
    private fun railTabs() = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes().size

    @Test
    fun headerAndEveryTab() {
        launch()
        compose.onNodeWithText("BasNet Droid").assertExists()
        assertEquals(0, railTabs())
        val titles = listOf(
            "Scan" to "Nearby Networks", "Channels" to "Channel Analysis", "Devices" to "LAN Devices",
            "Speed" to "Throughput & Speed", "Scenarios" to "Automated Scenarios", "Tools" to "Tools & Diagnostics",
            "Signal" to "Signal & Link",
        )
        for ((tab, title) in titles) {
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(title).assertExists()
        }
        // About matches more than one node, so the last match is clicked.
        compose.onAllNodesWithText("About").onLast().performClick()
        compose.onNodeWithText("Check for updates").assertExists()
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-land")
    fun wideLayoutShowsTheRailAndKeepsTheTab() {
        val scenario = launch()
        assertEquals(8, railTabs())
        compose.onNodeWithText("Speed").performClick()
        compose.onNodeWithText("Throughput & Speed").assertExists()
        // The activity handles size changes itself, so MainContent stays composed and relays out.
        scenario.onActivity { activity ->
            val narrow = Configuration(activity.resources.configuration).apply {
                screenWidthDp = 411
                screenHeightDp = 891
                orientation = Configuration.ORIENTATION_PORTRAIT
            }
            activity.window.decorView.dispatchConfigurationChanged(narrow)
        }
        // After relayout the rail is gone, but the Speed screen is still shown.
        assertEquals(0, railTabs())
        compose.onNodeWithText("Throughput & Speed").assertExists()
    }

    @Test
    fun pollingShowsTheLinkInTheHeader() {
        launch()
        compose.onNodeWithText("Cloud Magic Software Group · RF & LAN Suite").assertExists()
        TestWifi.connect()
        // The link appears only after the header's polling notices the connection made after
        // launch.
        compose.waitUntil(10_000) { exists("Lab · 5GHz · -55 dBm") }
    }

    @Test
    fun notificationIntentOpensAbout() {
        launch(navToAbout = true)
        compose.onNodeWithText("Check for updates").assertExists()
    }

    @Test
    fun bannerOfARunningTaskLeadsBackToItsTab() {
        // The Internet speed test downloads from and uploads to the local server started here.
        StandInServer.shared
        launch()
        compose.onNodeWithText("Speed").performClick()
        compose.onNodeWithText("Start Internet Test").performClick()
        compose.waitUntil(5_000) { AppTaskController.isSpeedTesting.value }
        compose.onNodeWithText("Signal").performClick()
        // The banner for the running test appears while another tab is shown, and clicking it
        // returns to Speed.
        compose.waitUntil(5_000) { exists("— Tap to view") }
        compose.onNodeWithText("— Tap to view", substring = true).performClick()
        compose.onNodeWithText("Throughput & Speed").assertExists()
        // Waiting for the run to end leaves isSpeedTesting false again in the shared controller.
        compose.waitUntil(30_000) { !AppTaskController.isSpeedTesting.value }
    }

    @Test
    fun availableUpdateMarksAbout() {
        val server = StandInServer.shared
        // A version document announcing 9.0.0 in the shared server's update folder makes the app
        // mark About within 10 s.
        File(server.updateDir, "version.json").writeText("""{"version":"9.0.0","notes":"New","url":"http://127.0.0.1:${server.port}/update/b.apk"}""")
        try {
            launch()
            compose.waitUntil(10_000) { exists("About · Update") }
        } finally {
            // Deleting it in finally keeps the per-JVM server from offering the update to later
            // tests, even if the wait fails.
            File(server.updateDir, "version.json").delete()
        }
    }
}
