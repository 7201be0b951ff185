/*
 * Drives the background pieces under Robolectric. These are MonitorService sampling the current
 * Wi-Fi link, its start-at-launch rule, PeerServerService serving the peer speed protocol on a
 * real loopback socket, and the telemetry buffer in AppTaskController. TestWifi.connect changes
 * the shadowed connection between calls, and sampleOnce is called directly so each sample is taken
 * at a chosen moment. The monitor writes to the DataStore and to a file sink that is configured
 * before the service is created.
 */
package com.quatara.basnet.platform

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatara.basnet.BasNetApp
import com.quatara.basnet.TestWifi
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.sinks.AppConfig
import com.quatara.basnet.core.sinks.SinkConfig
import com.quatara.basnet.core.speed.PeerProtocol
import com.quatara.basnet.platform.service.MonitorService
import com.quatara.basnet.platform.service.PeerServerService
import com.quatara.basnet.platform.state.AppTaskController
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app: BasNetApp = ApplicationProvider.getApplicationContext()
    private val store = app.dataStore

    @Test
    fun monitorLogsSamplesAndRoamsOnTheSameSsid() = runBlocking {
        val sink = File(app.filesDir, "sink.jsonl")
        // The sink config is saved before the service is built, so the service finds it when
        // sampling.
        store.saveConfig(AppConfig(sinks = listOf(SinkConfig("file", path = sink.path))))
        TestWifi.connect(bssid = "aa:bb:cc:00:00:01", rssi = -72)
        val service = Robolectric.buildService(MonitorService::class.java).create().get()

        // One sample is taken on the first BSSID. It is stored and also written to the file sink
        // as a monitor event.
        service.sampleOnce()
        assertEquals(1, store.getMonitorSamples().size)
        assertTrue(store.getMonitorSamples().single().contains("\"ssid\":\"Lab\""))
        assertTrue(sink.readText().contains("\"event\":\"monitor\""))

        // Same SSID, a new BSSID and a stronger signal, so the next sample should record a roam.
        TestWifi.connect(bssid = "aa:bb:cc:00:00:02", rssi = -50)
        service.sampleOnce()
        val roam = store.loadRoamEvents().single()
        // BSSIDs are stored upper-cased.
        assertEquals("AA:BB:CC:00:00:01" to "AA:BB:CC:00:00:02", roam.from to roam.to)
        assertEquals(-72.0 to -50.0, roam.signalBefore to roam.signalAfter)
        // The signal went from −72 to −50 dBm, a 22 dB gain, which is labelled an improved roam.
        assertEquals("improved roam", roam.verdict)
        assertTrue(sink.readLines().any { it.contains("\"event\":\"roam\"") })

        // Moving to a different SSID is not a roam, but the sample is still logged, bringing the
        // count to three.
        TestWifi.connect(ssid = "Other", bssid = "aa:bb:cc:00:00:03")
        service.sampleOnce()
        assertEquals(1, store.loadRoamEvents().size)
        assertEquals(3, store.getMonitorSamples().size)
    }

    @Test
    fun monitorStartsAtLaunchOnlyWhenLeftOn() {
        val shadowApp = shadowOf(app as Application)
        MonitorService.start(app)
        MonitorService.stop(app)
        // nextStartedService removes each queued start as it is read. Draining the queue leaves
        // only the starts made after this point.
        while (shadowApp.nextStartedService != null) { /* drain */ }
        // After stop the monitor is off, so the launch-time check starts nothing.
        MonitorService.startIfEnabled(app)
        assertNull(shadowApp.nextStartedService)

        MonitorService.start(app)
        while (shadowApp.nextStartedService != null) { /* drain */ }
        // start leaves the monitor on, so the launch-time check queues MonitorService again.
        MonitorService.startIfEnabled(app)
        assertEquals(MonitorService::class.java.name, shadowApp.nextStartedService.component!!.className)
    }

    @Test
    fun peerServerServesWhileOnAndClosesWhenStopped() = runBlocking {
        // startCommand(0, 1) runs the start command, which puts the server on the loopback port.
        val controller = Robolectric.buildService(PeerServerService::class.java).create().startCommand(0, 1)
        var result = PeerProtocol.runPeerTest("127.0.0.1", payloadSizes = listOf(64L * 1024), rttSamples = 2)
        // The server may not be listening yet. Up to 20 retries 100 ms apart allow about two
        // seconds, and a failure reports the last error.
        repeat(20) { if (!result.ok) { Thread.sleep(100); result = PeerProtocol.runPeerTest("127.0.0.1", payloadSizes = listOf(64L * 1024), rttSamples = 2) } }
        assertTrue(result.error, result.ok)

        controller.destroy()
        // Destroying the service should close its listening socket; the pause gives shutdown time
        // before the port is probed.
        Thread.sleep(1500)
        // A connection to PEER_PORT with a 500 ms timeout must fail once nothing is listening.
        val closed = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", PeerProtocol.PEER_PORT), 500) } }.isFailure
        assertTrue(closed)
    }

    @Test
    fun telemetryKeepsTheNewestSamplesLast() {
        // Records TELEMETRY_SAMPLES + 5 samples with signals 0, 1, 2 and so on. Only the newest
        // TELEMETRY_SAMPLES are kept, so the oldest kept is 5 and the newest is TELEMETRY_SAMPLES
        // + 4.
        repeat(AppTaskController.TELEMETRY_SAMPLES + 5) { AppTaskController.recordTelemetrySample(WifiStatus(signalDbm = it.toDouble())) }
        val samples = AppTaskController.telemetry.value
        assertEquals(AppTaskController.TELEMETRY_SAMPLES, samples.size)
        assertEquals((AppTaskController.TELEMETRY_SAMPLES + 4).toDouble(), samples.last().signalDbm!!, 0.0)
        assertEquals(5.0, samples.first().signalDbm!!, 0.0)
    }
}
