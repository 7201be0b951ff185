/*
 * Runs diagnostics on a Wi-Fi status using the scanner's ping as the probe, and publishes the
 * result to Compose state.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.runtime.MutableState
import com.quatara.basnet.core.diag.DiagnosticsEngine
import com.quatara.basnet.core.model.DiagnosticsResult
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.platform.wifi.AndroidWifiScanner

suspend fun runDiagnostics(
    status: WifiStatus,
    isRunningDiag: MutableState<Boolean>,
    scanner: AndroidWifiScanner,
    diagResult: MutableState<DiagnosticsResult?>,
) {
    isRunningDiag.value = true
    // Each probe pings the host count times and returns average round-trip time paired with loss
    // percent.
    val result = DiagnosticsEngine.run(status) { host, count ->
        val ping = scanner.pingHost(host, count)
        ping.avgRttMs to ping.packetLossPercent
    }
    diagResult.value = result
    isRunningDiag.value = false
}
