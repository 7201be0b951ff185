package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * A single roaming event between two access points.
 */
@Serializable
data class RoamRecord(
    val ts: String,
    val from: String,
    val to: String,
    val ssid: String,
    val signalBefore: Double? = null,
    val signalAfter: Double? = null,
    val gatewayLatencyBefore: Double? = null,
    val gatewayLatencyAfter: Double? = null,
    val handoffMs: Long? = null,
    val source: String = "monitor",
)
