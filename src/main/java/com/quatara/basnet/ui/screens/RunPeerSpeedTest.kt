/*
 * Runs a speed test against the peer address in peerIp, streaming status text into UI state and
 * publishing the result, with isTesting set true before the run and false after it.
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

suspend fun runPeerSpeedTest(
  dataStore: DataStore,
  isTesting: MutableState<Boolean>,
  peerIp: MutableState<String>,
  statusText: MutableState<String>,
  currentResult: MutableState<SpeedResult?>,
  history: MutableState<List<SpeedResult>>,
) {
  isTesting.value = true
  val ip = peerIp.value
  val result = PeerProtocol.runPeerTest(ip) { statusText.value = it }
  currentResult.value = result
  // Only ok results are stored, reloaded into history from the store, and shipped as a JSON object
  // to the history sink.
  if (result.ok) {
    dataStore.addHistory(result)
    history.value = dataStore.loadHistory()
    SinkDispatcher.ship("history", Json.encodeToJsonElement(result).jsonObject, dataStore.loadConfig())
  }
  isTesting.value = false
}
