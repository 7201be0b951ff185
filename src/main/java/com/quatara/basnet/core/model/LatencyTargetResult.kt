/*
 * Holds one latency target's timing statistics, packet loss and error text as a
 * kotlinx-serializable value.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults describe an unmeasured target: null timings and 100 percent loss.
 */
@Serializable
data class LatencyTargetResult(
    val label: String,
    val host: String,
    val ip: String,
    val avgMs: Double? = null,
    val minMs: Double? = null,
    val jitterMs: Double? = null,
    val lossPercent: Double = 100.0,
    val error: String = ""
)
