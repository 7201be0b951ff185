/*
 * Serializable outcome of a diagnostics run that holds its steps in a list; every field has a
 * default, so an empty object decodes with ok true and summary "pass".
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsResult(
    val ok: Boolean = true,
    val ts: String = "",
    val summary: String = "pass",
    val layer: String = "",
    val steps: List<DiagnosticStep> = emptyList(),
    val durationSeconds: Double = 0.0,
)
