/*
 * Serializable settings listing sinks, emitted event names and latency targets; any field absent
 * from input takes its default.
 */
package com.quatara.basnet.core.sinks

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val sinks: List<SinkConfig> = emptyList(),
    val events: List<String> = listOf("history", "roam", "alert", "scenario", "monitor"),
    val latencyTargets: List<String> = listOf("google.com", "gateway", System.getProperty("basnet.probeHost", "1.1.1.1"))
)
