package com.quatara.basnet.platform.state

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.quatara.basnet.core.model.DiagnosticsResult
import com.quatara.basnet.core.model.DiscoveredHost
import com.quatara.basnet.core.model.SpeedResult
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.scenario.ScenarioRunResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-wide state of the long tasks (LAN scan, speed test, scenario run, diagnostics). The tasks run
 * in [scope], not in a screen's composition, so they go on when the user switches tab; their
 * results live here so the tab shows them again when it comes back. MainContent collects the flags
 * for its banner.
 */
object AppTaskController {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _isLanScanning = MutableStateFlow(false)
    private val _lanScanProgress = MutableStateFlow(0f)
    private val _isSpeedTesting = MutableStateFlow(false)
    private val _speedStatusText = MutableStateFlow("")
    private val _isScenarioRunning = MutableStateFlow(false)
    private val _isRunningDiag = MutableStateFlow(false)
    private val _telemetry = MutableStateFlow<List<WifiStatus>>(emptyList())

    val isLanScanning: StateFlow<Boolean> = _isLanScanning
    val lanScanProgress: StateFlow<Float> = _lanScanProgress
    val isSpeedTesting: StateFlow<Boolean> = _isSpeedTesting
    val speedStatusText: StateFlow<String> = _speedStatusText
    val isScenarioRunning: StateFlow<Boolean> = _isScenarioRunning
    val isRunningDiag: StateFlow<Boolean> = _isRunningDiag
    /** The recent status samples, oldest first, at most [TELEMETRY_SAMPLES]. */
    val telemetry: StateFlow<List<WifiStatus>> = _telemetry

    // The screens' task functions take MutableStates; these write through to the flows above.
    val lanScanningState: MutableState<Boolean> = FlowState(_isLanScanning)
    val lanProgressState: MutableState<Float> = FlowState(_lanScanProgress)
    val speedTestingState: MutableState<Boolean> = FlowState(_isSpeedTesting)
    val speedStatusState: MutableState<String> = FlowState(_speedStatusText)
    val scenarioRunningState: MutableState<Boolean> = FlowState(_isScenarioRunning)
    val diagRunningState: MutableState<Boolean> = FlowState(_isRunningDiag)

    val lanHosts = mutableStateOf<List<DiscoveredHost>>(emptyList())
    val speedResult = mutableStateOf<SpeedResult?>(null)
    val diagResult = mutableStateOf<DiagnosticsResult?>(null)
    val scenarioResult = mutableStateOf<ScenarioRunResult?>(null)

    const val TELEMETRY_SAMPLES = 60

    fun recordTelemetrySample(status: WifiStatus) {
        _telemetry.value = (_telemetry.value + status).takeLast(TELEMETRY_SAMPLES)
    }

    private class FlowState<T>(private val flow: MutableStateFlow<T>) : MutableState<T> {
        override var value: T
            get() = flow.value
            set(v) { flow.value = v }
        override fun component1(): T = value
        override fun component2(): (T) -> Unit = { value = it }
    }
}
