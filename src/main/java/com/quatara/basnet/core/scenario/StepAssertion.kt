/*
 * Serializable record of one checked expression, holding its path, whether it held, and the actual
 * and expected values as strings.
 */
package com.quatara.basnet.core.scenario

import kotlinx.serialization.Serializable

@Serializable
data class StepAssertion(
    val path: String,
    val expr: String,
    val ok: Boolean,
    val actual: String,
    val expected: String,
)
