package com.quatara.basnet.core.scenario

import kotlinx.serialization.Serializable

/** Results of a single complete execution pass through the scenario steps. */
@Serializable
data class PassResult(
    val index: Int,
    val label: String,
    val passed: Int,
    val failed: Int,
    val ok: Boolean,
    val steps: List<StepResult>,
)
