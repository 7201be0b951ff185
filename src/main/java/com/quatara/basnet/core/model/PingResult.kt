package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * One ping run against a host. Timings are null when no probe came back.
 */
@Serializable
data class PingResult(
    val host: String,
    val count: Int = 0,
    val received: Int = 0,
    val packetLossPercent: Double = 100.0,
    val minRttMs: Double? = null,
    val avgRttMs: Double? = null,
    val maxRttMs: Double? = null,
    val jitterMs: Double? = null,
    val samples: List<Double> = emptyList(),
)
