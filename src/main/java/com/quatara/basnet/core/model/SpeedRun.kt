package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

// ─── Speed test ──────────────────────────────────────────────────────────────

@Serializable
data class SpeedRun(
    val bytes: Long = 0,
    val label: String = "",
    val uploadMbps: Double = 0.0,
    val uploadSeconds: Double = 0.0,
    val downloadMbps: Double = 0.0,
    val downloadSeconds: Double = 0.0,
)
