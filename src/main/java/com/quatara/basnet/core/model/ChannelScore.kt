/*
 * Serializable score for one channel, with its frequency, access point count, and DFS and
 * preferred flags.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelScore(
    val channel: Int,
    val freq: Int,
    val apCount: Int,
    val score: Double,
    val dfs: Boolean,
    val preferred: Boolean
)
