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
) {
    /**
     * Derived, not stored. A roam away from an AP that was still strong (-67 dBm or better) to one
     * that is no better is premature; otherwise the signal change names it.
     */
    val verdict: String
        get() = when {
            signalBefore == null || signalAfter == null -> "roam (no signal data)"
            signalBefore >= -67.0 && signalAfter <= signalBefore -> "premature roam"
            signalAfter > signalBefore -> "improved roam"
            else -> "degraded roam"
        }

    /** How the hand-off felt: gateway latency after the roam against before it. */
    val feel: String
        get() = when {
            gatewayLatencyAfter == null -> "unknown (gateway unreachable after roam)"
            gatewayLatencyAfter <= (gatewayLatencyBefore ?: gatewayLatencyAfter) + 10.0 -> "smooth"
            else -> "sluggish (+${(gatewayLatencyAfter - (gatewayLatencyBefore ?: 0.0)).toInt()} ms)"
        }
}
