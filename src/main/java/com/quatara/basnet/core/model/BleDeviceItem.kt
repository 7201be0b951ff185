/*
 * Immutable record describing one Bluetooth LE device: its address, signal and distance values,
 * vendor text, service UUIDs, and iBeacon, Eddystone and Apple-specific fields, encodable with
 * kotlinx.serialization.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * Only address is required; every other property has a default, so decoded input that omits them
 * still yields an instance.
 */
@Serializable
data class BleDeviceItem(
    val address: String,
    val name: String = "",
    val rssi: Int = -999,
    val txPower: Int? = null,
    val distanceM: Double? = null,
    val vendor: String = "",
    val company: String = "",
    val serviceUuids: List<String> = emptyList(),
    val isIBeacon: Boolean = false,
    val iBeaconUuid: String = "",
    val iBeaconMajor: Int = 0,
    val iBeaconMinor: Int = 0,
    val isEddystone: Boolean = false,
    val eddystoneUrl: String = "",
    val appleType: String = "",
)
