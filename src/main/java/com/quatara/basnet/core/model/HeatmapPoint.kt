package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * x and y have no defaults, so decoding fails for any stored point lacking either coordinate.
 */
@Serializable
data class HeatmapPoint(
    val x: Float,
    val y: Float,
    val label: String = "",
    val ts: String = "",
    // Raw WiFi metrics. All have defaults so points logged with only
    // x/y/label still deserialise fine.
    val signalDbm: Double? = null,
    val snrDb: Double? = null,
    val bssid: String = "",
    val ssid: String = "",
    val channel: Int? = null,
    val band: String = "",
    val txMbps: Double? = null,
    val rxMbps: Double? = null,
    val gatewayMs: Double? = null,
)
