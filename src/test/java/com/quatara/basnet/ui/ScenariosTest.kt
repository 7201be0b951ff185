/*
 * Drives ScenariosScreen under Robolectric. Each test connects the test Wi-Fi, reads a status from
 * AndroidWifiScanner and composes the screen with an empty ScanAnalysis, then edits, loads or runs
 * a scenario through the UI. Results are read both from the rendered text and from
 * AppTaskController.scenarioResult. That value is shared, so each test clears it first and a wait
 * or a !! read only sees its own run. A run ends some time after its click, so each test waits for
 * a result header before checking the result lines.
 */
package com.quatara.basnet.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quatara.basnet.BasNetApp
import com.quatara.basnet.TestWifi
import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.scenario.ScenarioEngine
import com.quatara.basnet.core.sinks.AppConfig
import com.quatara.basnet.platform.state.AppTaskController
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import com.quatara.basnet.ui.screens.ScenariosScreen
import com.quatara.basnet.ui.theme.BasNetTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInServer

/**
 * The 3000dp tall screen gives the editor and the result lines room to be laid out, so the finders
 * reach nodes far down the page without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ScenariosTest {
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<BasNetApp>()
    private val scanner = AndroidWifiScanner(app)

    /**
     * Collects every node whose text contains the string and returns false when none match instead
     * of failing, which makes it usable inside waitUntil.
     */
    private fun exists(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun screen() {
        // Connecting first lets getStatus see a linked network; the status is read once, so the
        // screen keeps this snapshot for the whole test.
        TestWifi.connect()
        val status = runBlocking { scanner.getStatus() }
        compose.setContent { BasNetTheme { ScenariosScreen(status, ScanAnalysis(), scanner) } }
    }

    @Test
    fun buildAndRunATwoStepPlan() {
        // Clearing the shared result keeps the !! read below from picking up a run left by another
        // test.
        AppTaskController.scenarioResult.value = null
        screen()
        compose.onNodeWithText("Automated Scenarios").assertExists()
        compose.onNodeWithText("Add First Step").performClick()
        compose.onNodeWithText("Step 1").performTextReplacement("Link")
        compose.onNodeWithText("Add Step").performClick()
        compose.onNodeWithText("Add Step").performClick()
        // Index 1 picks the second lan.latency node on screen; after this click the Max latency
        // (ms) field exists and is set next.
        compose.onAllNodesWithText("lan.latency")[1].performClick()
        compose.onNodeWithText("Max latency (ms)").performTextReplacement("200")
        // The third Delete removes the third step, so two steps remain, as the Step 3 check
        // confirms; the second Move Up then puts Step 2 above Link, giving the order asserted
        // after the run.
        compose.onAllNodesWithContentDescription("Delete")[2].performClick()
        compose.onAllNodesWithContentDescription("Move Up")[1].performClick()
        compose.onNodeWithText("Step 3").assertDoesNotExist()

        compose.onNodeWithText("Run Scenario").performClick()
        // The run ends later than the click; the header with the plan name appears once its result
        // is shown.
        compose.waitUntil(30_000) { exists("My Scenario: ") }
        val run = AppTaskController.scenarioResult.value!!
        assertEquals(listOf("Step 2", "Link"), run.passes.single().steps.map { it.name })
        assertTrue(run.toString(), run.ok)
        compose.onNodeWithText("My Scenario: PASS").assertExists()
        // Two steps, no failures and one pass agree with the single() pass read above.
        compose.onNodeWithText("2 steps passed · 0 failed · 1 passes").assertExists()
        // The measured average varies, so only the check text is matched; 200.0 is the limit typed
        // into the latency step.
        compose.onNodeWithText("  targets[*].avg_ms <= 200.0: actual ", substring = true).assertExists()
        // -55.0 is the signal of the connected test network and -75 is the Link step's limit,
        // which was left unedited.
        compose.onNodeWithText("  signal_dbm >= -75: actual -55.0 (expected -75)").assertExists()
    }

    @Test
    fun loadingFillsTheEditorAndBadTextLeavesIt() {
        AppTaskController.scenarioResult.value = null
        // The saved config lists gateway as the only latency target for the run below.
        app.dataStore.saveConfig(AppConfig(latencyTargets = listOf("gateway")))
        // Reading shared starts the lazy server on its fixed loopback port before the run needs
        // it.
        StandInServer.shared // the diagnostics ladder's HTTPS layer
        screen()
        compose.onNodeWithText("Load YAML / JSON").performClick()
        compose.onNodeWithText("Paste scenario YAML or JSON").performTextInput(ScenarioEngine.DEFAULT_SCENARIO_YAML)
        compose.onNodeWithText("Load").performClick()
        compose.onAllNodesWithText("Office AP acceptance").assertCountEquals(2) // the template and the plan name
        compose.onNodeWithText("Gateway Latency").assertExists()
        compose.onNodeWithText("Diagnostics Ladder").assertExists()
        compose.onNodeWithText("pass, warn").assertExists()

        compose.onNodeWithText("Load YAML / JSON").performClick()
        // The JSON stops inside an open array, so loading it must fail.
        compose.onNodeWithText("Paste scenario YAML or JSON").performTextInput("{\"name\": \"broken\", \"steps\": [")
        compose.onNodeWithText("Load").performClick()
        assertEquals(true, exists("Could not load:"))
        // Cancelling after the error leaves the earlier loaded plan in place, as the next two
        // checks show.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Gateway Latency").assertExists()
        compose.onAllNodesWithText("Office AP acceptance").assertCountEquals(2) // the template and the plan name

        // The loaded plan runs as written, but for the step edited here.
        compose.onNodeWithText("Min signal (dBm)").performTextReplacement("-80")
        compose.onNodeWithText("Run Scenario").performClick()
        compose.waitUntil(30_000) { exists("Office AP acceptance: ") }
        // Three of three steps pass in the single pass, which the loaded plan names Desk.
        compose.onNodeWithText("Pass 1 (Desk): 3/3").assertExists()
        compose.onNodeWithText("  signal_dbm >= -80: actual ", substring = true).assertExists()
        compose.onNodeWithText("  targets[*].avg_ms < 60: actual ", substring = true).assertExists()
        compose.onNodeWithText("  targets[*].loss_percent == 0: actual ", substring = true).assertExists()
        // No avg_ms <= check appears: the latency limit comes only from the loaded plan's < 60,
        // and nothing from the other test's edited step carries over.
        assertEquals(false, exists("  targets[*].avg_ms <= "))
    }
}
