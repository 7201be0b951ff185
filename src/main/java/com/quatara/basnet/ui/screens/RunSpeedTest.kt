/*
 * Runs an internet speed test with the 5.0 argument in the same flow as the peer test: status goes
 * to statusText and the result to currentResult, with isTesting set around the run.
 */
package com.quatara.basnet.ui.screens

import androidx.compose.runtime.MutableState

import com.quatara.basnet.core.model.SpeedResult
import com.quatara.basnet.core.sinks.SinkDispatcher
import com.quatara.basnet.core.speed.PeerProtocol
import com.quatara.basnet.core.store.DataStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

suspend fun runSpeedTest(
  dataStore: DataStore,
  isTesting: MutableState<Boolean>,
  statusText: MutableState<String>,
  currentResult: MutableState<SpeedResult?>,
  history: MutableState<List<SpeedResult>>,
) {
  isTesting.value = true
  // The callback's second argument is ignored, so the UI receives only the status string.
  val result = PeerProtocol.runInternetSpeedTest(5.0) { status, _ ->
    statusText.value = status
  }
  currentResult.value = result
  if (result.ok) {
    dataStore.addHistory(result)
    history.value = dataStore.loadHistory()
    SinkDispatcher.ship("history", Json.encodeToJsonElement(result).jsonObject, dataStore.loadConfig())
  }
  isTesting.value = false
}
