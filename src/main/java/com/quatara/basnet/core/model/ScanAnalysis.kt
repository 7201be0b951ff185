package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when a payload omits any of these keys.
 */
@Serializable
data class ScanAnalysis(
    val ok: Boolean = true,
    val count: Int = 0,
    val freshCount: Int = 0,
    val passes: Int = 1,
    val aps: List<ScanAp> = emptyList(),
    val bandCounts: Map<String, Int> = emptyMap(),
    val bands: Map<String, BandAnalysis> = emptyMap(),
    /** The access point this device is connected to, if any. */
    val connected: ScanAp? = null,
    /** Channels advertising the connected network's SSID. */
    val connectedSsidChannels: List<Int> = emptyList(),
)
