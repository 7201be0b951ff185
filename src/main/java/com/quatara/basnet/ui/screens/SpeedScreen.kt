/*
 * Draws the speed tab from state that lives in AppTaskController: the testing flag and status text
 * come from its flows, and the last result comes from its speedResult state. The two test buttons
 * launch runSpeedTest or runPeerSpeedTest in the controller's scope. They pass the controller's
 * state holders and this screen's history state along, so the screen itself only reads them. The
 * peer server switch holds no state of its own: it shows isPeerServerRunning and hands each flip
 * to onTogglePeerServer. History is read from DataStore when the screen enters composition and is
 * cleared in both places at once.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.model.SpeedResult
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.speed.PeerProtocol
import com.quatara.basnet.core.store.DataStore
import com.quatara.basnet.platform.state.AppTaskController
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import com.quatara.basnet.ui.theme.blueAccent
import com.quatara.basnet.ui.theme.borderDark
import com.quatara.basnet.ui.theme.statusGreen
import com.quatara.basnet.ui.theme.statusRed
import com.quatara.basnet.ui.theme.textPrimary
import com.quatara.basnet.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Speed tab: the internet test, the device-to-device test against a peer, this device's peer
 * server and the saved history. Tests run in AppTaskController's scope, so they go on in other
 * tabs; the last result stays there too.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun SpeedScreen(
    dataStore: DataStore,
    status: WifiStatus,
    analysis: ScanAnalysis,
    scanner: AndroidWifiScanner,
    isPeerServerRunning: Boolean,
    onTogglePeerServer: (Boolean) -> Unit,
) {
    // Collecting the flows makes the screen recompose whenever a running test changes the flag or
    // the status line, even if that test was started before this tab was opened.
    val isTesting by AppTaskController.isSpeedTesting.collectAsState()
    val statusText by AppTaskController.speedStatusText.collectAsState()
    val result by AppTaskController.speedResult
    // remember calls loadHistory only when the screen first enters composition. Runs saved to the
    // store later appear here only when this state is replaced or the screen is composed anew.
    val history = remember { mutableStateOf(dataStore.loadHistory()) }
    // The peer address is local UI state, so it is lost when the screen leaves composition, unlike
    // the test state held by the controller.
    val peerIp = remember { mutableStateOf("") }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = throughputHeaderItem)

        item {
            BasCardContainer("Internet Speed") {
                // The status line is shown only while a test runs. Between tests only the result
                // card below reports the outcome.
                if (isTesting) Text(statusText, color = blueAccent, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                Button(
                    onClick = {
                        AppTaskController.scope.launch {
                            // The coroutine runs in the controller's scope, not in a composition
                            // scope, so switching tabs does not cancel it. The button stays
                            // disabled while isTesting is true.
                            runSpeedTest(dataStore, AppTaskController.speedTestingState, AppTaskController.speedStatusState, AppTaskController.speedResult, history)
                        }
                    },
                    enabled = !isTesting,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = blueAccent),
                    content = startInternetTestButtonContent,
                )
            }
        }

        item {
            BasCardContainer("Device-to-Device") {
                // Each edit is trimmed before it is stored. If the user types only spaces, the
                // field stays empty and the peer button stays disabled.
                OutlinedTextField(
                    value = peerIp.value,
                    onValueChange = { peerIp.value = it.trim() },
                    label = peerIpLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textPrimary,
                        unfocusedTextColor = textPrimary,
                        focusedBorderColor = blueAccent,
                        unfocusedBorderColor = borderDark,
                    ),
                )
                // This button needs both conditions to be enabled: no test may be running (from
                // either button), and a trimmed, non-empty peer address must be present.
                Button(
                    onClick = {
                        AppTaskController.scope.launch {
                            runPeerSpeedTest(dataStore, AppTaskController.speedTestingState, peerIp, AppTaskController.speedStatusState, AppTaskController.speedResult, history)
                        }
                    },
                    enabled = !isTesting && peerIp.value.isNotEmpty(),
                    modifier = Modifier.align(Alignment.End).padding(top = 6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = blueAccent),
                ) { Text("Run Peer Test", color = Color.Black, fontWeight = FontWeight.Bold) }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Peer Server", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // Shows the address and port that another device must enter to test
                        // against this one. When status.ip is empty, "--" is shown in place of the
                        // address.
                        Text("This device: ${status.ip.ifEmpty { "--" }}:${PeerProtocol.PEER_PORT}", color = textSecondary, fontSize = 12.sp)
                    }
                    // The switch shows only what the caller passes in. A tap reports the requested
                    // value, and the switch moves only once isPeerServerRunning changes.
                    Switch(
                        checked = isPeerServerRunning,
                        onCheckedChange = onTogglePeerServer,
                        colors = SwitchDefaults.colors(checkedThumbColor = Color.Black, checkedTrackColor = statusGreen),
                    )
                }
            }
        }

        // The result card is added only while the controller holds a result. The result lives
        // there, so it survives leaving and reopening the tab.
        result?.let { r -> item { ResultCard(r) } }

        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("History", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Both steps are needed. Clearing only the store would leave the old rows on
                // screen until recomposition from a fresh load, and clearing only the state would
                // bring the rows back on the next load.
                OutlinedButton(
                    onClick = {
                        dataStore.clearHistory()
                        history.value = emptyList()
                    },
                    content = clearHistoryButtonContent,
                )
            }
        }
        // Reading history.value here subscribes the list to it, so replacing the list (by a test
        // run or by Clear) rebuilds the rows.
        val runs = history.value
        if (runs.isEmpty()) {
            item(content = noSpeedRunsItem)
        } else {
            // Rows are indexed into this one snapshot of the list, so each index matches the runs
            // the list was built from.
            items(runs.size, contentType = SpeedHistoryContentType(SpeedHistoryNullType, runs)) { index -> HistoryRow(runs[index]) }
        }
    }
}

@Composable
private fun ResultCard(r: SpeedResult) {
    // A "p2p" result is titled with its peer. Any other kind is titled as an internet result,
    // naming the peer or, when the peer is empty, the engine.
    BasCardContainer(if (r.kind == "p2p") "Peer Result (${r.peer})" else "Internet Result (${r.peer.ifEmpty { r.engine }})") {
        // A failed result shows only its error text, with no throughput figures.
        if (!r.ok) {
            Text("Test failed: ${r.error}", color = statusRed, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        } else {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("↓ ${r.downloadMbps} Mbps", color = statusGreen, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("↑ ${r.uploadMbps} Mbps", color = blueAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // The RTT line appears if at least one of the two values is present. A missing value
            // is printed as "--".
            if (r.rttMs != null || r.jitterMs != null) {
                Text("RTT ${r.rttMs ?: "--"} ms · jitter ${r.jitterMs ?: "--"} ms", color = textSecondary, fontSize = 12.sp)
            }
            // Each recorded run adds one line with its own upload and download rates and times. A
            // result with no runs adds none.
            r.runs.forEach { run ->
                Text("${run.label}: ↑ ${run.uploadMbps} Mbps (${run.uploadSeconds} s) · ↓ ${run.downloadMbps} Mbps (${run.downloadSeconds} s)", color = textSecondary, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun HistoryRow(r: SpeedResult) {
    Row(
        modifier = Modifier.rowCard().padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Only the kind "p2p" counts as a peer run. Every other kind is labelled as an
            // internet run with its engine.
            Text(if (r.kind == "p2p") "Peer ${r.peer}" else "Internet (${r.engine})", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // If ts is in ISO-8601 form, keeping 16 characters leaves the date plus hours and
            // minutes, and the T separator becomes a space. Shorter strings are kept whole.
            Text(r.ts.take(16).replace("T", " "), color = textSecondary, fontSize = 10.sp)
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text("↓ ${r.downloadMbps} · ↑ ${r.uploadMbps} Mbps", color = textPrimary, fontSize = 12.sp)
    }
}
