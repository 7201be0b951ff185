/*
 * Serializable summary of one scenario run, holding its start and finish strings, its overall
 * outcome, its pass and fail counts and its per-pass results.
 */
package com.quatara.basnet.core.scenario

import kotlinx.serialization.Serializable

@Serializable
data class ScenarioRunResult(
    val name: String,
    val started: String,
    val finished: String,
    val ok: Boolean,
    val passed: Int,
    val failed: Int,
    val passes: List<PassResult>,
)
