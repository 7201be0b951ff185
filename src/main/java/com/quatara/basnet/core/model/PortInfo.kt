/*
 * Serializable record of one port with its service name and banner, both defaulting to empty
 * strings.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PortInfo(
    val port: Int,
    val service: String = "",
    val banner: String = "",
)
