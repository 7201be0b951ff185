package com.quatara.basnet.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatara.basnet.core.model.LatencyTargetResult
import com.quatara.basnet.core.model.PingResult
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.store.DataStore
import com.quatara.basnet.platform.state.AppTaskController
import com.quatara.basnet.platform.updater.AppUpdateInfo
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import com.quatara.basnet.ui.components.SignalIndicator
import com.quatara.basnet.ui.theme.blueAccent
import com.quatara.basnet.ui.theme.statusGreen
import com.quatara.basnet.ui.theme.statusRed
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Signal tab: the link as the scanner reports it, the recent samples, the latency targets and the
 * diagnostic ladder. The ladder runs in AppTaskController's scope, so it goes on in other tabs.
 */
@Composable
fun OverviewScreen(
    status: WifiStatus,
    scanner: AndroidWifiScanner,
    dataStore: DataStore,
    updateInfo: AppUpdateInfo?,
    onDownloadUpdate: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    val isRunningDiag by AppTaskController.isRunningDiag.collectAsState()
    val diagResult by AppTaskController.diagResult
    val telemetry by AppTaskController.telemetry.collectAsState()
    var targets by remember { mutableStateOf<List<LatencyTargetResult>>(emptyList()) }
    var probing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Signal & Link", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("Live link status, latency targets and the diagnostic ladder", color = textSecondary, fontSize = 12.sp)
                }
                OutlinedButton(onClick = onRefresh, content = ComposableSingletonsOverviewScreenKt.refreshButtonContent)
            }
        }

        if (updateInfo?.isAvailable == true) {
            item {
                BasCardContainer("Update available: v${updateInfo.latestVersion}") {
                    if (updateInfo.notes.isNotEmpty()) Text(updateInfo.notes, color = textSecondary, fontSize = 12.sp)
                    Button(
                        onClick = { onDownloadUpdate(updateInfo.downloadUrl) },
                        colors = ButtonDefaults.buttonColors(containerColor = statusGreen),
                        modifier = Modifier.align(Alignment.End),
                    ) { Text("Download Update", color = Color.Black, fontWeight = FontWeight.Bold) }
                }
            }
        }

        item { LinkCard(status) }

        item {
            Button(
                onClick = {
                    AppTaskController.scope.launch {
                        runDiagnostics(status, AppTaskController.diagRunningState, scanner, AppTaskController.diagResult)
                    }
                },
                enabled = !isRunningDiag,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = blueAccent),
                content = ComposableSingletonsOverviewScreenKt.troubleshootButtonContent,
            )
        }

        if (isRunningDiag) {
            item { ComposableSingletonsOverviewScreenKt.diagnosticsRunningCard() }
        }

        diagResult?.let { result ->
            item {
                BasCardContainer("Diagnosis: ${result.summary.uppercase()}") {
                    Text(
                        if (result.layer.isEmpty()) "Every layer passed" else "Root cause layer: ${result.layer}",
                        color = statusColor(result.summary),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text("${result.steps.size} steps in ${result.durationSeconds} s", color = textSecondary, fontSize = 11.sp)
                    Button(
                        onClick = { AppTaskController.diagResult.value = null },
                        colors = ButtonDefaults.buttonColors(containerColor = textSecondary),
                        modifier = Modifier.align(Alignment.End),
                        content = ComposableSingletonsOverviewScreenKt.dismissButtonContent,
                    )
                }
            }
            val steps = result.steps
            items(steps.size, contentType = OverviewItemsContentType(OverviewItemsNullType, steps)) { index ->
                with(OverviewItemsContent(steps)) { invoke(index) }
            }
        }

        item {
            BasCardContainer("Latency Targets") {
                targets.forEach { t ->
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("${t.label} (${t.ip.ifEmpty { t.host }})", color = textPrimary, fontSize = 12.sp)
                        Text(
                            if (t.error.isNotEmpty()) t.error else "${t.avgMs ?: "--"} ms · ${t.lossPercent.toInt()}% loss",
                            color = if (t.error.isEmpty() && t.lossPercent == 0.0) statusGreen else statusRed,
                            fontSize = 12.sp,
                        )
                    }
                }
                Button(
                    onClick = {
                        probing = true
                        scope.launch {
                            targets = probeLatencyTargets(dataStore.loadConfig().latencyTargets, status, scanner)
                            probing = false
                        }
                    },
                    enabled = !probing,
                    modifier = Modifier.align(Alignment.End).padding(top = 6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = blueAccent),
                ) { Text(if (probing) "Probing..." else "Probe Targets", color = Color.Black) }
            }
        }

        item {
            BasCardContainer("Recent Samples") {
                val readings = telemetry.mapNotNull { it.signalDbm }
                Text(
                    if (readings.isEmpty()) "No signal samples yet" else readings.takeLast(12).joinToString(" · ") { it.toInt().toString() } + " dBm",
                    color = textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
                if (readings.isNotEmpty()) {
                    Text("min ${readings.min().toInt()} / max ${readings.max().toInt()} dBm over ${readings.size} samples", color = textSecondary, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
private fun LinkCard(status: WifiStatus) {
    BasCardContainer(if (status.connected) "Wi-Fi Link" else "Not connected") {
        if (!status.connected) {
            if (status.error.isNotEmpty()) Text(status.error, color = textSecondary, fontSize = 12.sp)
        } else {
            LinkDetails(status)
        }
    }
}

@Composable
private fun LinkDetails(status: WifiStatus) {
    Column {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(status.ssid.ifEmpty { "(hidden)" }, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            SignalIndicator(status.signalDbm)
        }
        Spacer(modifier = Modifier.height(6.dp))
        LinkRow("BSSID", status.bssid)
        LinkRow("Band / Channel", "${status.band} GHz · ch ${status.channel ?: "--"} (${status.width} MHz)")
        LinkRow("Standard", status.standard)
        LinkRow("SNR", "${status.snrDb ?: "--"} dB (noise ${status.noiseDbm} dBm, ${status.noiseSource})")
        LinkRow("TX / RX", "${status.txBitrateMbps ?: "--"} / ${status.rxBitrateMbps ?: "--"} Mbps")
        LinkRow("IP", "${status.ip}/${status.prefix ?: "--"}")
        LinkRow("Gateway", status.gateway.ifEmpty { "--" })
        LinkRow("DNS", status.dnsServers.joinToString(", ").ifEmpty { "--" })
        LinkRow("Gateway ping", pingText(status.gatewayPing))
        LinkRow("Internet ping", pingText(status.internetPing))
    }
}

@Composable
private fun LinkRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = textSecondary, fontSize = 12.sp)
        Spacer(modifier = Modifier.width(8.dp))
        Text(value, color = textPrimary, fontSize = 12.sp)
    }
}

private fun pingText(ping: PingResult?): String =
    if (ping == null) "--" else "${ping.avgRttMs ?: "--"} ms · ${ping.packetLossPercent.toInt()}% loss"

/**
 * Probes each latency target with three pings through the scanner; "gateway" stands for the link's
 * gateway. The Signal tab and the scenario action lan.latency both use it.
 */
suspend fun probeLatencyTargets(
    targets: List<String>,
    status: WifiStatus,
    scanner: AndroidWifiScanner,
): List<LatencyTargetResult> = targets.map { target ->
    val host = if (target == "gateway") status.gateway else target
    if (host.isEmpty()) return@map LatencyTargetResult(target, host, "", error = "no gateway")
    val ip = try {
        withContext(Dispatchers.IO) { InetAddress.getByName(host).hostAddress ?: "" }
    } catch (e: Exception) {
        return@map LatencyTargetResult(target, host, "", error = e.message ?: "lookup failed")
    }
    val ping = scanner.pingHost(ip, 3)
    LatencyTargetResult(
        label = target,
        host = host,
        ip = ip,
        avgMs = ping.avgRttMs,
        minMs = ping.minRttMs,
        jitterMs = ping.jitterMs,
        lossPercent = ping.packetLossPercent,
        error = if (ping.received == 0) "no reply" else "",
    )
}
