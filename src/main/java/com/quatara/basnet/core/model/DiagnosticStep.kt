/*
 * Serializable record of one diagnostic check; a missing hint decodes as empty.
 */
package com.quatara.basnet.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticStep(
    val name: String,
    val status: String,
    val detail: String,
    val hint: String = "",
)
