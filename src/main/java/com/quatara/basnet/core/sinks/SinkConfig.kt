/*
 * Carries the settings for one output sink; only type is required, and any field left out falls
 * back to its default.
 */
package com.quatara.basnet.core.sinks

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization generate the serializer for this class.
 */
@Serializable
data class SinkConfig(
  val type: String,
  val path: String = "",
  val host: String = "",
  val port: Int = 514,
  val protocol: String = "udp",
  val url: String = "",
  val token: String = "",
  val index: String = "",
  val sourcetype: String = "basnet:json",
  val headers: Map<String, String> = emptyMap(),
)
