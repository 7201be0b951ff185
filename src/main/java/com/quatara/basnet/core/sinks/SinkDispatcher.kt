/*
 * Drops events not listed in the config, builds one JSON entry with event, host and timestamp,
 * then sends that entry to each configured sink in order. A sink can append to a file, POST to an
 * HTTP endpoint, send a syslog frame over TCP or UDP, or POST a wrapped envelope to a Splunk HTTP
 * Event Collector. All work runs on the IO dispatcher, and a failing sink is skipped so later
 * sinks still receive the event.
 */
package com.quatara.basnet.core.sinks

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL

object SinkDispatcher {

    suspend fun ship(event: String, payload: JsonObject, config: AppConfig, hostname: String = Build.MODEL) = withContext(Dispatchers.IO) {
        // Filtering happens before any JSON is built, so unlisted events cost nothing.
        if (event !in config.events) return@withContext
        val entry = buildJsonObject {
            put("event", event)
            put("host", hostname)
            put("ts", java.time.Instant.now().toString())
            // Payload keys are put after event, host and ts, so a payload key with one of those
            // names replaces that value.
            payload.forEach { (k, v) -> put(k, v) }
        }
        val jsonStr = entry.toString()

        for (sink in config.sinks) {
            try {
                // A sink whose type matches no branch is silently ignored.
                when (sink.type) {
                    "file" -> {
                        val file = File(sink.path)
                        file.parentFile?.mkdirs()
                        file.appendText(jsonStr + "\n")
                    }
                    "http" -> {
                        val conn = URL(sink.url).openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        sink.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                        conn.outputStream.use { it.write(jsonStr.toByteArray()) }
                        // Reading responseCode makes the request complete before disconnecting;
                        // the status itself is never checked.
                        conn.responseCode
                        conn.disconnect()
                    }
                    "syslog" -> {
                        // Simple syslog RFC 5424-ish
                        val pri = 8 + (if (event == "alert") 4 else 6) // facility 1, severity
                        val msg = "<$pri>1 ${java.time.Instant.now()} $hostname basnet - $event - $jsonStr\n"
                        val bytes = msg.toByteArray()
                        if (sink.protocol.lowercase() == "tcp") {
                            Socket(sink.host, sink.port).use { s ->
                                s.soTimeout = 3000
                                s.getOutputStream().write(bytes)
                            }
                        } else {
                            // UDP sends the whole message as a single datagram with no timeout.
                            DatagramSocket().use { s ->
                                s.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(sink.host), sink.port))
                            }
                        }
                    }
                    "splunk_hec" -> {
                        var url = sink.url.trimEnd('/')
                        if (!url.endsWith("/services/collector/event") && !url.endsWith("/services/collector")) {
                            url += "/services/collector/event"
                        }
                        val payloadJson = buildJsonObject {
                            // Seconds with a millisecond fraction, e.g. 12345678 ms gives
                            // 12345.678.
                            put("time", System.currentTimeMillis() / 1000.0)
                            put("host", hostname)
                            put("source", "basnet")
                            put("sourcetype", sink.sourcetype)
                            // The index field is left out entirely when empty.
                            if (sink.index.isNotEmpty()) put("index", sink.index)
                            // The full entry, including its own host and ts, is nested as the
                            // event.
                            put("event", entry)
                        }.toString()
                        val conn = URL(url).openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.setRequestProperty("Authorization", "Splunk ${sink.token}")
                        conn.outputStream.use { it.write(payloadJson.toByteArray()) }
                        conn.responseCode
                        conn.disconnect()
                    }
                }
            } catch (e: Exception) {
                // Swallow errors; delivery is best-effort
            }
        }
    }
}
