package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * Snapshot of the Wi-Fi link: radio parameters, signal quality, IP configuration
 * and ping results.
 */
@Serializable
data class WifiStatus(
    val ok: Boolean = true,
    val iface: String = "wlan0",
    val connected: Boolean = false,

    val ssid: String = "",
    val bssid: String = "",

    val freq: Double? = null,
    val band: String = "",
    val channel: Int? = null,
    /** Channel width in MHz. */
    val width: Int = 20,
    val standard: String = "",
    /** Number of spatial streams. */
    val nss: Int = 1,

    /** Received signal strength in dBm. */
    val signalDbm: Double? = null,
    val signalPercent: Int? = null,
    /** Noise floor in dBm; [noiseSource] tells where the value came from. */
    val noiseDbm: Double = -95.0,
    val noiseSource: String = "assumed",
    val snrDb: Double? = null,

    val txBitrateMbps: Double? = null,
    val rxBitrateMbps: Double? = null,

    val ip: String = "",
    val prefix: Int? = null,
    val gateway: String = "",
    val dnsServers: List<String> = emptyList(),

    val gatewayPing: PingResult? = null,
    val internetPing: PingResult? = null,

    val error: String = "",
)
