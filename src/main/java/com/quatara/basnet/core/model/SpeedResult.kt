package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * Result of a speed test; every field falls back to its default when absent.
 */
@Serializable
data class SpeedResult(
    val ok: Boolean = true,
    val kind: String = "internet",
    val ts: String = "",
    val engine: String = "",
    val peer: String = "",
    val downloadMbps: Double = 0.0,
    val uploadMbps: Double = 0.0,
    val pingMs: Double? = null,
    val jitterMs: Double? = null,
    val lossPercent: Double? = null,
    val rttMs: Double? = null,
    val runs: List<SpeedRun> = emptyList(),
    val error: String = "",
)
