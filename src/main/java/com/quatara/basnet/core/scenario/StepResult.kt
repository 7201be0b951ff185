/*
 * Records one scenario step's outcome as a serializable value; summary, assertions and error
 * default to empty when left out.
 */
package com.quatara.basnet.core.scenario

import kotlinx.serialization.Serializable

@Serializable
data class StepResult(
    val name: String,
    val action: String,
    val durationSeconds: Double,
    val ok: Boolean,
    val summary: Map<String, String> = emptyMap(),
    val assertions: List<StepAssertion> = emptyList(),
    val error: String = "",
)
