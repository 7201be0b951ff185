/*
 * Holds one access point from a wireless scan as a serializable value, and gives every field a
 * default so that decoding still succeeds when a field is absent.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * Channel, freq, the two signal fields and bestDbm default to null instead of a number, so a
 * missing value stays distinct from a zero reading.
 */
@Serializable
data class ScanAp(
    val inUse: Boolean = false,
    val ssid: String = "",
    val hidden: Boolean = false,
    val bssid: String = "",
    val mode: String = "Infra",
    val channel: Int? = null,
    val freq: Double? = null,
    val band: String = "",
    val width: Int = 20,
    val maxRateMbps: Int = 0,
    val signalPercent: Int? = null,
    val signalDbm: Double? = null,
    val security: String = "Open",
    val vendor: String = "",
    val stale: Boolean = false,
    val bestDbm: Double? = null,
    val seenCount: Int = 1,
    val ageSeconds: Double = 0.0,
    val firstSeenTs: Long = 0,
    val lastSeenTs: Long = 0,
)
