/*
 * Serializable result for one band: access point count, scored channels, and an optional
 * recommended channel with its score.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

@Serializable
data class BandAnalysis(
    val apCount: Int = 0,
    val channels: List<ChannelScore> = emptyList(),
    val recommended: Int? = null,
    val recommendedScore: Double? = null
)
