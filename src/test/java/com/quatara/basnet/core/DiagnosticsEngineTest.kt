/*
 * Runs DiagnosticsEngine with a caller-supplied probe lambda, which answers each host with a pair
 * of numbers. Each test chooses the status and those answers to drive the summary and the layer it
 * blames. The tests pin these rules: a fully passing run has nine steps and an empty layer, one
 * weak value makes the summary "warn", one failing host makes it "fail", and a missing interface
 * ends the run after its first step.
 */
package com.quatara.basnet.core

import com.quatara.basnet.core.diag.DiagnosticsEngine
import com.quatara.basnet.core.model.WifiStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandInServer

class DiagnosticsEngineTest {
    private val good = WifiStatus(
        connected = true, ssid = "Lab", bssid = "AA:BB:CC:DD:EE:FF", freq = 5180.0, band = "5", channel = 36,
        signalDbm = -55.0, snrDb = 40.0, txBitrateMbps = 400.0, rxBitrateMbps = 300.0,
        ip = "127.0.0.1", prefix = 8, gateway = "127.0.0.1",
    )

    /**
     * Touches the shared server object before any test body runs, so it exists before the engine
     * starts its steps.
     */
    init { StandInServer.shared }

    @Test
    fun allStepsPassAgainstTheStandIn() = runBlocking {
        val result = DiagnosticsEngine.run(good) { _, _ -> 2.0 to 0.0 }
        // The joined step list is the assertion message, so a failing run prints every step's
        // name, status and detail.
        assertEquals(result.steps.joinToString { "${it.name}=${it.status} ${it.detail}" }, "pass", result.summary)
        assertEquals(9, result.steps.size)
        assertEquals("", result.layer)
        assertTrue(result.steps.last().detail.contains("edge LOCAL"))
    }

    @Test
    fun warnAndFailGiveSummaryAndRootCause() = runBlocking {
        // Only the signal changes from the passing status. The move to -70.0 alone turns the
        // summary to "warn", with "Signal" as the layer.
        val warn = DiagnosticsEngine.run(good.copy(signalDbm = -70.0)) { _, _ -> 2.0 to 0.0 }
        assertEquals("warn", warn.summary)
        assertEquals("Signal", warn.layer)
        // Only the answer for the gateway address changes, and that alone makes "Gateway
        // reachability" the failing layer.
        val fail = DiagnosticsEngine.run(good) { host, _ -> if (host == "127.0.0.1") null to 100.0 else 2.0 to 0.0 }
        assertEquals("fail", fail.summary)
        assertEquals("Gateway reachability", fail.layer)
    }

    @Test
    fun noInterfaceStopsAtTheRadio() = runBlocking {
        // The lambda throws if called, so passing this test also shows that no probe runs once the
        // interface is missing.
        val result = DiagnosticsEngine.run(WifiStatus(iface = "")) { _, _ -> error("no ping expected") }
        assertEquals("fail", result.summary)
        assertEquals("Wi-Fi radio", result.layer)
        assertEquals(1, result.steps.size)
    }
}
