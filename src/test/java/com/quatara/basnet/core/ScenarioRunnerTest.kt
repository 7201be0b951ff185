/*
 * Drives ScenarioRunner with a map of named actions, each returning a JSON result that the step's
 * assertions are checked against. The tests cover the default scenario passing as a whole, which
 * fails on thresholds, repeats across labels, and an action that throws. The counts show what the
 * runner tallies: passed and failed count steps, not single assertions.
 */
package com.quatara.basnet.core

import com.quatara.basnet.core.model.LatencyTargetResult
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.scenario.ScenarioAction
import com.quatara.basnet.core.scenario.ScenarioEngine
import com.quatara.basnet.core.scenario.ScenarioRunner
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScenarioRunnerTest {
    /**
     * The default scenario's three steps call these three actions in turn. signal and diag are the
     * two values a test can vary to make a step fail.
     */
    private fun actions(signal: Double = -60.0, diag: String = "warn") = mapOf<String, ScenarioAction>(
        "wifi.status" to { ScenarioRunner.toJson(WifiStatus(connected = true, signalDbm = signal)) },
        "lan.latency" to {
            buildJsonObject { put("targets", ScenarioRunner.toJson(listOf(LatencyTargetResult("gateway", "gw", "127.0.0.2", avgMs = 4.0, lossPercent = 0.0)))) }
        },
        "diag" to { buildJsonObject { put("summary", diag) } },
    )

    private val default = ScenarioEngine.parseScenario(ScenarioEngine.DEFAULT_SCENARIO_YAML)

    @Test
    fun defaultScenarioPasses() = runBlocking {
        val run = ScenarioRunner.run(default, actions())
        assertTrue(run.ok)
        // passed is 3 although the steps hold five assertions in total (2, 2 and 1), so the runner
        // counts steps, not assertions.
        assertEquals("Office AP acceptance" to 3, run.name to run.passed)
        assertEquals("Desk", run.passes.single().label)
        assertEquals(listOf(2, 2, 1), run.passes.single().steps.map { it.assertions.size })
    }

    @Test
    fun unmetThresholdFailsItsAssertionWithTheActualValue() = runBlocking {
        val run = ScenarioRunner.run(default, actions(signal = -80.0, diag = "fail"))
        assertFalse(run.ok)
        // Two steps fail, the wifi.status step (signal -80.0 is below -75) and the diag step
        // (summary "fail"), while the latency step still passes.
        assertEquals(1 to 2, run.passed to run.failed)
        val signal = run.passes.single().steps[0].assertions.single { it.path == "signal_dbm" }
        assertFalse(signal.ok)
        assertEquals("-80.0", signal.actual)
        // expected keeps only the operand of ">= -75". actual is the value found, printed as a
        // Double.
        assertEquals("-75", signal.expected)
    }

    @Test
    fun passesAreRepeatTimesLabels() = runBlocking {
        // Map plus puts these keys in place of the parsed ones, so the scenario runs with repeat 2
        // and two labels.
        val run = ScenarioRunner.run(default + mapOf("repeat" to 2, "labels" to listOf("Desk", "Hall")), actions())
        assertEquals(listOf("Desk", "Hall", "Desk", "Hall"), run.passes.map { it.label })
        // Labels cycle inside each repeat and indexes count from 1 across all passes. Four passes
        // of three steps give 12 steps passed.
        assertEquals(listOf(1, 2, 3, 4), run.passes.map { it.index })
        assertEquals(12, run.passed)
    }

    @Test
    fun aThrowingActionFailsItsStepAndTheRunGoesOn() = runBlocking {
        // Only lan.latency is replaced, with an action that throws.
        val run = ScenarioRunner.run(default, actions() + ("lan.latency" to { error("no route to host") }))
        val steps = run.passes.single().steps
        assertEquals(listOf(true, false, true), steps.map { it.ok })
        // The thrown message becomes the step's error, and the steps before and after it still run
        // and pass.
        assertEquals("no route to host", steps[1].error)
    }
}
