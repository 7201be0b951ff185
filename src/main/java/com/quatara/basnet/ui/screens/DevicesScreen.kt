package com.quatara.basnet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatara.basnet.core.model.DiscoveredHost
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
 * Devices tab: a ping sweep of the local subnet. The sweep runs in AppTaskController's scope, so it
 * goes on while other tabs are shown and its hosts are still here when the tab comes back.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun DevicesScreen(ip: String, prefix: Int?, gateway: String, scanner: AndroidWifiScanner) {
    val isScanning by AppTaskController.isLanScanning.collectAsState()
    val progress by AppTaskController.lanScanProgress.collectAsState()
    val hosts by AppTaskController.lanHosts

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("LAN Devices", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("Subnet discovery: ping sweep, ARP table and vendor lookup", color = textSecondary, fontSize = 12.sp)
        }

        item {
            BasCardContainer("Subnet") {
                if (ip.isEmpty()) {
                    Text("Not connected: no IPv4 address to scan from", color = statusRed, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                } else {
                    Text("$ip/${prefix ?: 24} · gateway ${gateway.ifEmpty { "--" }}", color = textPrimary, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                    if (isScanning) {
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = blueAccent)
                        Text("Scanning... ${(progress * 100).toInt()}%", color = textSecondary, fontSize = 12.sp)
                    }
                    Button(
                        onClick = {
                            AppTaskController.scope.launch {
                                startDiscovery(ip, prefix, gateway, AppTaskController.lanScanningState, AppTaskController.lanProgressState, AppTaskController.lanHosts)
                            }
                        },
                        enabled = !isScanning,
                        modifier = Modifier.align(Alignment.End).padding(top = 6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = blueAccent),
                    ) { Text("Start Discovery", color = Color.Black, fontWeight = FontWeight.Bold) }
                }
            }
        }

        if (hosts.isNotEmpty()) {
            item { Text("${hosts.size} hosts found", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
        items(hosts) { host -> HostRow(host) }
    }
}

@Composable
private fun HostRow(host: DiscoveredHost) {
    Column(
        modifier = Modifier.rowCard(if (host.isGateway) blueAccent else borderDark).padding(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(host.ip, color = textPrimary, fontFamily = FontFamily.Monospace, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (host.isGateway) Badge("GATEWAY", blueAccent)
                if (host.isSelf) Badge("THIS DEVICE", statusGreen)
            }
            Text("${host.pingMs ?: "--"} ms", color = textSecondary, fontSize = 12.sp)
        }
        if (host.hostname.isNotEmpty()) Text(host.hostname, color = textPrimary, fontSize = 12.sp)
        if (host.mac.isNotEmpty()) Text("${host.mac} · ${host.vendor.ifEmpty { "unknown vendor" }}", color = textSecondary, fontSize = 11.sp)
    }
}

@Composable
private fun Badge(text: String, color: Color) {
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text,
        modifier = Modifier.background(color.copy(alpha = 0.2f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
        color = color,
        fontSize = 9.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}
