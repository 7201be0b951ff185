/*
 * Builds a four-tab tools screen (monitor, roaming, BLE, export) inside one LazyColumn, plus a
 * plain-text survey report builder. The caller passes in link status, scan analysis, the data
 * store and the BLE scanner. The screen reads the scanner's device flow, loads roam events from
 * the store once, and calls back to the caller to toggle the monitor. Only the selected tab's
 * items are emitted into the list, and the BLE scan is stopped whenever the screen leaves
 * composition. The export tab calls buildReport at tap time and hands the text to the system share
 * chooser.
 */
package com.quatara.basnet.ui.screens

import android.content.Intent
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.model.RoamRecord
import com.quatara.basnet.core.store.DataStore
import com.quatara.basnet.platform.ble.BleScanner
import com.quatara.basnet.ui.theme.blueAccent
import com.quatara.basnet.ui.theme.borderDark
import com.quatara.basnet.ui.theme.statusGreen
import com.quatara.basnet.ui.theme.statusRed
import com.quatara.basnet.ui.theme.statusYellow
import com.quatara.basnet.ui.theme.surfaceDark
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary
import java.time.Instant

/**
 * Does not own the monitor state: the switch shows isMonitorRunning, and toggling only invokes
 * onToggleMonitor, so the caller must feed back the new value or the switch snaps back on the next
 * recomposition.
 */
@Composable
fun ToolsScreen(
    status: WifiStatus,
    analysis: ScanAnalysis,
    dataStore: DataStore,
    bleScanner: BleScanner,
    isMonitorRunning: Boolean,
    onToggleMonitor: (Boolean) -> Unit
) {
    // Holds 0..3, one value per Tab below and per branch of the when further down. It is
    // remembered, so it survives recomposition but resets to the Monitor tab when the screen
    // re-enters composition.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Used only by the export button to launch the share chooser.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // BLE states
    val devices by bleScanner.devices.collectAsState()
    // Local UI flag, not read from bleScanner. It starts false on every fresh composition, since
    // leaving this screen stops the scan. It only flips in the button handler below.
    var isScanning by remember { mutableStateOf(false) }
    // Keyed on bleScanner, so handing in a different scanner instance disposes this effect and
    // stops the old instance's scan as well.
    DisposableEffect(bleScanner) { onDispose { bleScanner.stopScan() } }

    // Roam States
    var roamEvents by remember { mutableStateOf(dataStore.loadRoamEvents()) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The header is a plain list item, so it scrolls away with the content rather than staying
        // pinned.
        item(content = toolsHeaderItem)

        // The tab row also sits in an ordinary item, so it scrolls off like the header.
        item {
            TabRow(
                selectedTabIndex = selectedTab,
                containerColor = surfaceDark,
                contentColor = blueAccent,
                indicator = { tabPositions ->
                    Box(
                        modifier = with(TabRowDefaults) {
                            // Indexing tabPositions with selectedTab is only in range because
                            // selectedTab is set solely by the four Tab clicks; adding a tab index
                            // without a matching Tab would go out of bounds here.
                            Modifier.tabIndicatorOffset(tabPositions[selectedTab])
                        }
                            .height(3.dp)
                            .background(blueAccent)
                    )
                }
            ) {
                Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = {
                    Text("Monitor", fontWeight = if (selectedTab == 0) FontWeight.Bold else FontWeight.Normal)
                })
                Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = {
                    Text("Roaming", fontWeight = if (selectedTab == 1) FontWeight.Bold else FontWeight.Normal)
                })
                // The count comes from the collected device flow, so the label updates live even
                // while another tab is showing.
                Tab(selected = selectedTab == 2, onClick = { selectedTab = 2 }, text = {
                    Text("BLE (${devices.size})", fontWeight = if (selectedTab == 2) FontWeight.Bold else FontWeight.Normal)
                })
                Tab(selected = selectedTab == 3, onClick = { selectedTab = 3 }, text = {
                    Text("Export", fontWeight = if (selectedTab == 3) FontWeight.Bold else FontWeight.Normal)
                })
            }
        }

        // Runs inside the LazyListScope, so only the selected branch contributes items. Any index
        // without a branch emits nothing below the tab row.
        when (selectedTab) {
            // TAB 0: CONTINUOUS MONITOR WITH LOGGING
            0 -> {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(surfaceDark)
                            .border(1.dp, borderDark, RoundedCornerShape(8.dp))
                            .padding(16.dp)
                    ) {
                        Column {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column {
                                    Text("Background Monitor Service", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    Text("Samples connection & logs roam events in background", color = textSecondary, fontSize = 12.sp)
                                }
                                // onCheckedChange passes the requested new state straight to the
                                // caller's callback.
                                Switch(
                                    checked = isMonitorRunning,
                                    onCheckedChange = onToggleMonitor,
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.Black,
                                        checkedTrackColor = statusGreen
                                    )
                                )
                            }
                            
                            Spacer(modifier = Modifier.height(16.dp))
                            Text("STATUS & LOGGING", color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.height(6.dp))
                            // These three lines are fixed strings, not derived from any parameter,
                            // so they must be edited by hand to match the monitor's real interval,
                            // files and sinks.
                            Text("Sampling Interval: 5 seconds", color = textPrimary, fontSize = 13.sp)
                            Text("Stored locally in monitor.jsonl and roam.json", color = textSecondary, fontSize = 12.sp)
                            Text("Sinks supported: Splunk HEC, Syslog, HTTP, File", color = textSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }

            // TAB 1: ROAMING TRACKER
            1 -> {
                // With no events, a single placeholder card is shown and the Clear button is
                // omitted.
                if (roamEvents.isEmpty()) {
                    item {
                        BasCardContainer("No Roaming Transitions Tracked") {
                            Text(
                                "Roaming records are logged when BSSID changes while staying on the same SSID",
                                color = textSecondary,
                                fontSize = 13.sp,
                                fontStyle = FontStyle.Italic,
                                modifier = Modifier.padding(top = 8.dp)
                            )
                        }
                    }
                } else {
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End
                        ) {
                            // Clears the persisted events first, then the local copy. Without the
                            // local reset the list would stay on screen, because roamEvents is
                            // never reloaded from the store here.
                            OutlinedButton(onClick = {
                                dataStore.clearRoamEvents()
                                roamEvents = emptyList()
                            }) {
                                Text("Clear Events", color = textPrimary, fontSize = 12.sp)
                            }
                        }
                    }

                    // Items carry no key, so rows are tracked by position. Clearing swaps the
                    // whole list rather than animating individual removals.
                    items(roamEvents) { ev ->
                        BasCardContainer("${ev.ssid} Deauth/Roam") {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("From:", color = textSecondary, fontSize = 11.sp)
                                    Text(ev.from, color = textPrimary, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                                }
                                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                    Text("To:", color = textSecondary, fontSize = 11.sp)
                                    Text(ev.to, color = blueAccent, fontFamily = FontFamily.Monospace, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }

                            Row(
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // A null on either side prints "--". For example, signalBefore
                                // null and signalAfter -60 gives "-- -> -60 dBm Level".
                                Text("${ev.signalBefore ?: "--"} -> ${ev.signalAfter ?: "--"} dBm Level", color = textSecondary, fontSize = 11.sp)
                                // The colour test is a case-sensitive substring match: any verdict
                                // containing "premature" is yellow, and every other verdict,
                                // including empty, is green.
                                Text(ev.verdict, color = if (ev.verdict.contains("premature")) statusYellow else statusGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            
                            Text("Roaming Verdict: ${ev.feel}", color = textSecondary, fontSize = 10.sp, modifier = Modifier.padding(top = 2.dp))
                            // Cutting to 16 characters and replacing "T" turns an ISO-8601 value
                            // such as YYYY-MM-DDTHH:MM:SS into "YYYY-MM-DD HH:MM", dropping
                            // seconds and any zone suffix. Shorter strings are shown whole.
                            Text(ev.ts.take(16).replace("T", " "), color = textSecondary, fontSize = 9.sp, modifier = Modifier.align(Alignment.End).padding(top = 4.dp))
                        }
                    }
                }
            }

            // TAB 2: BLE SCANNER
            2 -> {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("BLE Discovery", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // isScanning is flipped right after calling startScan or stopScan, so the
                        // button reflects the last request rather than any state reported by the
                        // scanner.
                        Button(
                            onClick = {
                                if (isScanning) {
                                    bleScanner.stopScan()
                                    isScanning = false
                                } else {
                                    bleScanner.startScan()
                                    isScanning = true
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = if (isScanning) statusRed else blueAccent)
                        ) {
                            Icon(if (isScanning) Icons.Default.Stop else Icons.Default.PlayArrow, contentDescription = null)
                            Text(if (isScanning) "Stop Scan" else "Start Scan", color = Color.Black, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Devices are shown in the order the flow emits them, with no sorting or
                // de-duplication in this screen.
                items(devices) { device ->
                    BasCardContainer("${device.name} (${device.address})") {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(device.address, color = textPrimary, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                            // Only values strictly above -70 are green, so -70 itself is yellow.
                            Text("RSSI: ${device.rssi} dBm", color = if (device.rssi > -70) statusGreen else statusYellow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Both fields are shown as-is; empty strings render as blank text on
                            // the row.
                            Text(device.company, color = textSecondary, fontSize = 11.sp)
                            Text(device.appleType, color = textSecondary, fontSize = 11.sp)
                        }
                    }
                }
            }

            // TAB 3: EXPORT REPORT
            3 -> {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(surfaceDark)
                            .border(1.dp, borderDark, RoundedCornerShape(8.dp))
                            .padding(16.dp)
                    ) {
                        Column {
                            Text("Export Survey Report", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.height(4.dp))
                            Text("Generate a standalone summary of link status, nearby networks, and speed history", color = textSecondary, fontSize = 12.sp)
                            Spacer(modifier = Modifier.height(16.dp))

                            // The report is built inside the click handler, so the timestamp and
                            // speed-test history reflect the moment of the tap. status and
                            // analysis are the values from the most recent composition.
                            Button(
                                onClick = {
                                    val report = buildReport(status, analysis, dataStore)
                                    val shareIntent = Intent().apply {
                                        action = Intent.ACTION_SEND
                                        putExtra(Intent.EXTRA_TEXT, report)
                                        type = "text/plain"
                                    }
                                    context.startActivity(Intent.createChooser(shareIntent, "Share BasNet Report"))
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = blueAccent)
                            ) {
                                Text("Generate & Share Text Report", fontWeight = FontWeight.Bold, color = Color.Black)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Assembles the report top to bottom in a StringBuilder: header, active link, up to 15 nearby
 * networks, then up to 5 speed tests. Every nullable numeric field falls back to "--", so missing
 * data never breaks the layout.
 */
fun buildReport(status: WifiStatus, analysis: ScanAnalysis, store: DataStore): String {
    val sb = StringBuilder()
    sb.append("==========================================\n")
    sb.append("          BASNET SURVEY REPORT            \n")
    sb.append("==========================================\n")
    // Instant.toString is ISO-8601 in UTC with a trailing Z, independent of the device time zone.
    sb.append("Timestamp: ${Instant.now()}\n")
    sb.append("Device:    ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})\n\n")

    sb.append("--- ACTIVE WI-FI LINK ---\n")
    sb.append("SSID:      ${status.ssid}\n")
    sb.append("BSSID:     ${status.bssid}\n")
    // band and width are printed unformatted. Only channel has a "--" fallback on this line.
    sb.append("Band/Ch:   ${status.band} GHz / Channel ${status.channel ?: "--"} (${status.width} MHz)\n")
    sb.append("Signal:    ${status.signalDbm ?: "--"} dBm (SNR ${status.snrDb ?: "--"} dB)\n")
    sb.append("Rate:      TX ${status.txBitrateMbps ?: "--"} Mbps, RX ${status.rxBitrateMbps ?: "--"} Mbps\n")
    sb.append("IP / GW:   ${status.ip}/${status.prefix ?: 24} -> ${status.gateway}\n")
    // A missing ping result or missing loss value prints "100% loss". toInt truncates, so 12.7
    // percent shows as 12.
    sb.append("GW Ping:   ${status.gatewayPing?.avgRttMs ?: "--"} ms (${status.gatewayPing?.packetLossPercent?.toInt() ?: 100}% loss)\n")
    sb.append("Net Ping:  ${status.internetPing?.avgRttMs ?: "--"} ms\n\n")

    // The header count is the analysis total, while the list below stops at 15. With 40 BSSs the
    // header says 40 but only 15 lines follow.
    sb.append("--- NEARBY NETWORKS (${analysis.count} BSS) ---\n")
    // Empty SSIDs print "(hidden)". Signal is truncated toward zero by toInt, so -67.8 dBm prints
    // as -67.
    analysis.aps.take(15).forEach { ap ->
        sb.append("- ${ap.ssid.ifEmpty { "(hidden)" }} | ${ap.signalDbm?.toInt() ?: "--"} dBm | ch ${ap.channel ?: "--"} (${ap.band}G) | ${ap.bssid} | ${ap.security}\n")
    }
    sb.append("\n")

    sb.append("--- RECENT SPEED TESTS ---\n")
    // Takes the first five entries in whatever order loadHistory returns. ts.take(10) keeps just
    // the date part of an ISO-8601 timestamp.
    store.loadHistory().take(5).forEach { res ->
        sb.append("- ${res.engine}: ↓ ${res.downloadMbps} Mbps, ↑ ${res.uploadMbps} Mbps (${res.ts.take(10)})\n")
    }

    // The returned text ends with the last speed-test line or the section header, with no closing
    // separator.
    return sb.toString()
}
