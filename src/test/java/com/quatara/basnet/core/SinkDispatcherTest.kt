/*
 * Sends one event through SinkDispatcher.ship to local receivers of every sink kind, then checks
 * what each one got. The HTTP server, UDP socket and TCP socket all bind to loopback on OS-chosen
 * ports. Results from the HTTP handler and the TCP reader thread go into one queue. The second
 * test checks that the config's events list decides whether an event is shipped at all.
 */
package com.quatara.basnet.core

import com.quatara.basnet.core.sinks.AppConfig
import com.quatara.basnet.core.sinks.SinkConfig
import com.quatara.basnet.core.sinks.SinkDispatcher
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SinkDispatcherTest {
    @get:Rule val tmp = TemporaryFolder()

    private val payload = buildJsonObject { put("ssid", "Lab") }

    @Test
    fun eventReachesEverySinkKind() = runBlocking {
        // Each entry's key is the request path joined to the Authorization header, or "tcp" for
        // the TCP line, and its value is the body. The keys are distinct, so the entries can be
        // looked up by key whatever order they arrive in.
        val posts = LinkedBlockingQueue<Pair<String, String>>() // path + auth header + body
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4).apply {
            createContext("/") { ex ->
                posts.add(ex.requestURI.path + " " + ex.requestHeaders.getFirst("Authorization") to ex.requestBody.readBytes().decodeToString())
                ex.sendResponseHeaders(200, -1); ex.close()
            }
            start()
        }
        // The three-second timeouts bound each wait on receive and accept, so a sink that sends
        // nothing fails the test instead of hanging it.
        val udp = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 3000 }
        val tcp = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 3000 }
        val file = File(tmp.root, "out/log.jsonl")
        val base = "http://127.0.0.1:${http.address.port}"
        val config = AppConfig(
            sinks = listOf(
                SinkConfig("file", path = file.path),
                SinkConfig("http", url = "$base/ingest"),
                SinkConfig("splunk_hec", url = base, token = "T0K", index = "net"),
                SinkConfig("syslog", host = "127.0.0.1", port = udp.localPort),
                SinkConfig("syslog", host = "127.0.0.1", port = tcp.localPort, protocol = "TCP"),
            ),
        )
        // The TCP sink connects and sends during ship, so the accept must already be waiting on
        // its own thread. join(3000) then gives that line time to reach the queue.
        val tcpLine = Thread { tcp.accept().use { s -> posts.add("tcp" to s.getInputStream().bufferedReader().readLine()) } }.apply { start() }
        SinkDispatcher.ship("roam", payload, config, hostname = "probe")
        tcpLine.join(3000)

        // The file is read straight after ship returns, without waiting, so the test relies on the
        // file sink having written by then.
        assertTrue(file.readText().contains("\"event\":\"roam\""))
        // Three entries are expected: the plain HTTP post, the HEC post and the TCP line. Each
        // poll waits up to three seconds.
        val got = (1..3).map { posts.poll(3, TimeUnit.SECONDS)!! }.toMap()
        // The plain HTTP sink sends no Authorization header, which is why its key ends in "null".
        assertTrue(got.getValue("/ingest null").contains("\"ssid\":\"Lab\""))
        // The HEC sink posts to its base URL plus /services/collector/event, with the token in a
        // "Splunk <token>" header. The body carries the configured index and the sourcetype
        // basnet:json.
        val hec = got.getValue("/services/collector/event Splunk T0K")
        assertTrue(hec.contains("\"index\":\"net\"") && hec.contains("\"sourcetype\":\"basnet:json\""))
        assertTrue(got.getValue("tcp").startsWith("<14>1 "))
        // The UDP datagram is read only after ship, which works because the socket buffers it
        // until receive is called.
        val packet = DatagramPacket(ByteArray(4096), 4096).also { udp.receive(it) }
        assertTrue(String(packet.data, 0, packet.length).startsWith("<14>1 "))
        http.stop(0); udp.close(); tcp.close()
    }

    @Test
    fun eventNotInTheConfigReachesNoSink() = runBlocking {
        val file = File(tmp.root, "log.jsonl")
        // The event "roam" is not listed in events, so even the file sink stays untouched and the
        // file is never created.
        SinkDispatcher.ship("roam", payload, AppConfig(sinks = listOf(SinkConfig("file", path = file.path)), events = listOf("history")), "probe")
        assertFalse(file.exists())
        SinkDispatcher.ship("alert", payload, AppConfig(sinks = listOf(SinkConfig("file", path = file.path)), events = listOf("alert")), "probe")
        // An event that is listed writes exactly one line to the file.
        assertEquals(1, file.readLines().size)
    }
}
