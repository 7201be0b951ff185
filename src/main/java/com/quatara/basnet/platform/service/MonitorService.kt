package com.quatara.basnet.platform.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.quatara.basnet.BasNetApp
import com.quatara.basnet.R
import com.quatara.basnet.core.model.RoamRecord
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.sinks.SinkDispatcher
import com.quatara.basnet.platform.wifi.AndroidWifiScanner
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Background monitor: samples the link every 5 seconds, appends each sample to monitor.jsonl and
 * records a roam when the BSSID changes on the same SSID. Samples and roams go to the configured
 * sinks as "monitor" and "roam" events.
 */
class MonitorService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private var last: WifiStatus? = null
    private var lastAt = 0L
    private val scanner by lazy { AndroidWifiScanner(this) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground(NOTIFICATION_ID, CHANNEL_ID, R.string.monitor_channel_name, R.string.monitor_channel_desc, "Sampling Wi-Fi every 5 seconds")
        if (loop == null) {
            loop = scope.launch {
                while (isActive) {
                    sampleOnce()
                    delay(INTERVAL_MS)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** One sampling pass: log and ship the sample, then compare it with the previous one. */
    internal suspend fun sampleOnce() {
        val store = (application as BasNetApp).dataStore
        val config = store.loadConfig()
        val status = scanner.getStatus()
        val now = System.currentTimeMillis()
        val sample = json.encodeToJsonElement(status).jsonObject
        store.appendMonitorSample(sample.toString())
        SinkDispatcher.ship("monitor", sample, config)

        val prev = last
        if (prev != null && prev.connected && status.connected && prev.ssid == status.ssid && prev.bssid != status.bssid) {
            val roam = RoamRecord(
                ts = Instant.now().toString(),
                from = prev.bssid,
                to = status.bssid,
                ssid = status.ssid,
                signalBefore = prev.signalDbm,
                signalAfter = status.signalDbm,
                gatewayLatencyBefore = prev.gatewayPing?.avgRttMs,
                gatewayLatencyAfter = status.gatewayPing?.avgRttMs,
                // The hand-off happened at most one sampling interval ago.
                handoffMs = now - lastAt,
            )
            store.addRoamEvent(roam)
            SinkDispatcher.ship("roam", json.encodeToJsonElement(roam).jsonObject, config)
        }
        last = status
        lastAt = now
    }

    companion object {
        const val INTERVAL_MS = 5000L
        private const val CHANNEL_ID = "monitor"
        private const val NOTIFICATION_ID = 5001
        private const val PREF_ENABLED = "monitor_enabled"
        private val json = Json { encodeDefaults = true }

        private fun prefs(context: Context) = context.getSharedPreferences("basnet", Context.MODE_PRIVATE)

        /** Starts the monitor and remembers that it is on. */
        fun start(context: Context) {
            prefs(context).edit().putBoolean(PREF_ENABLED, true).apply()
            ContextCompat.startForegroundService(context, Intent(context, MonitorService::class.java))
        }

        /** Stops the monitor and remembers that it is off. */
        fun stop(context: Context) {
            prefs(context).edit().putBoolean(PREF_ENABLED, false).apply()
            context.stopService(Intent(context, MonitorService::class.java))
        }

        /** At launch: starts the monitor again when the user left it on. */
        fun startIfEnabled(context: Context) {
            if (prefs(context).getBoolean(PREF_ENABLED, false)) start(context)
        }
    }
}
