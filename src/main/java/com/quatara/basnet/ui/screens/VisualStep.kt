package com.quatara.basnet.ui.screens

/** Visual step builder data model */
data class VisualStep(
    val id: String = java.util.UUID.randomUUID().toString(),
    var name: String,
    var action: String,
    var targetHost: String = "gateway",
    var minSignalDbm: Int = -75,
    var minSnrDb: Int = 20,
    var maxLatencyMs: Double = 50.0,
    var maxLossPercent: Double = 0.0,
    var diagAllowed: String = "pass, warn",
    var testDomain: String = "google.com",
    var minSpeedMbps: Double = 25.0
)
