/*
 * Scans the local subnet, streaming progress and storing the found hosts in Compose state.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.runtime.MutableState
import com.quatara.basnet.core.model.DiscoveredHost
import com.quatara.basnet.platform.lan.SubnetDiscovery

suspend fun startDiscovery(
    localIp: String,
    prefix: Int?,
    gateway: String,
    isScanning: MutableState<Boolean>,
    scanProgress: MutableState<Float>,
    hosts: MutableState<List<DiscoveredHost>>,
) {
    isScanning.value = true
    // A missing prefix means /24, and progress is done over total: 64 of 256 gives 0.25, and a
    // total of zero gives 0.
    val found = SubnetDiscovery.discoverSubnet(
        localIp,
        prefix ?: 24,
        gateway,
    ) { done, total -> scanProgress.value = if (total > 0) done.toFloat() / total else 0f }
    hosts.value = found
    isScanning.value = false
}
