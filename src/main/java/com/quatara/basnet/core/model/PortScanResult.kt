/*
 * Serializable summary of one port scan; every field has a default, so a bare instance reads as ok
 * with zero ports scanned and none open.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PortScanResult(
    val ok: Boolean = true,
    val host: String = "",
    val ip: String = "",
    val scanned: Int = 0,
    val open: List<PortInfo> = emptyList(),
    val durationSeconds: Double = 0.0,
    val error: String = "",
)
