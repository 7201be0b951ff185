/*
 * Serializable, immutable record of one network host: its address, identity strings, gateway and
 * self flags, kind, sources, open ports and optional ping time.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * Only ip is required and every other field has a default, so a host can be built from an address
 * alone and then extended with copy().
 */
@Serializable
data class DiscoveredHost(
    val ip: String,
    val mac: String = "",
    val vendor: String = "",
    val hostname: String = "",
    val model: String = "",
    val manufacturer: String = "",
    val isAlive: Boolean = true,
    val isGateway: Boolean = false,
    val isSelf: Boolean = false,
    val kind: String = "generic",
    val sources: List<String> = emptyList(),
    val openPorts: List<Int> = emptyList(),
    val pingMs: Double? = null,
)
