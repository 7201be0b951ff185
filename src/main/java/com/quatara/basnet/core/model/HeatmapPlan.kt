/*
 * Holds a heatmap plan's name, slug, image reference, size (1000 by 700 by default) and points.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

/**
 * When decoding, any field that is absent from the input takes its default value below.
 */
@Serializable
data class HeatmapPlan(
    val name: String,
    val slug: String,
    val imageUri: String = "",
    val width: Int = 1000,
    val height: Int = 700,
    val points: List<HeatmapPoint> = emptyList(),
    val created: String = "",
    val updated: String = "",
)
