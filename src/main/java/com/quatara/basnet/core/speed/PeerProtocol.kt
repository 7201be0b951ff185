/*
 * Measures network throughput in two ways: a line-based JSON protocol over TCP between two
 * instances of this object, and timed HTTP transfers against a speed-test server. In a peer test
 * the client sends the magic bytes and then ping lines. For each payload size it sends an upload
 * request followed at once by that many raw bytes and reads the server's timing reply, then sends
 * a download request and reads that many raw bytes back. The server side answers the same ops in
 * order, with one thread per connection. Both sides share the random payload block and the
 * byte-wise line reader, so JSON lines and raw payload can interleave on one stream.
 */
package com.quatara.basnet.core.speed

import com.quatara.basnet.core.model.SpeedResult
import com.quatara.basnet.core.model.SpeedRun
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.time.Instant
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Peer-to-peer speed test protocol.
 */
object PeerProtocol {

    const val PEER_PORT = 5299
    /**
     * The server compares exactly these eight bytes before it reads any request, and a mismatch
     * ends the connection.
     */
    val PEER_MAGIC = "BASNET1\n".toByteArray(Charsets.US_ASCII)

    /**
     * Filled with random bytes once per process and reused for every chunk on both sides.
     */
    private val BLOCK = ByteArray(1024 * 1024).also { Random.nextBytes(it) }

    /**
     * Converts bytes to bits and bits per second to megabits, rounded to two decimals. Seconds are
     * floored at 1e-6 so a zero duration cannot divide by zero. Example: 10,485,760 bytes in 2.0 s
     * is 41,943,040 bit/s, which gives 41.943 and then 41.94.
     */
    private fun mbps(bytes: Long, seconds: Double): Double =
        ((bytes * 8.0 / max(seconds, 1e-6)) / 1_000_000 * 100).roundToInt() / 100.0

    /**
     * Shifting truncates rather than rounds, so 1,610,612,736 bytes prints as "1 GiB" and 1,536
     * prints as "1 KiB".
     */
    private fun humanSize(bytes: Long): String = when {
        bytes >= 1L shl 30 -> "${bytes shr 30} GiB"
        bytes >= 1L shl 20 -> "${bytes shr 20} MiB"
        bytes >= 1L shl 10 -> "${bytes shr 10} KiB"
        else -> "$bytes B"
    }

    /**
     * Reads one request or reply line byte by byte: a buffered reader would read ahead into the
     * payload bytes that follow an upload request.
     */
    private fun readLine(input: InputStream): String? {
        val line = java.io.ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // Returns null only when the stream ends with nothing read, so a partial last line is
            // still returned. Bytes are decoded only after the whole line is collected, so a
            // multi-byte UTF-8 character is never split.
            if (b == -1) return if (line.size() == 0) null else line.toString(Charsets.UTF_8.name())
            // The newline is dropped, but a carriage return before it stays in the returned text.
            if (b == '\n'.code) return line.toString(Charsets.UTF_8.name())
            line.write(b)
        }
    }

    // ---- Client side --------------------------------------------------------

    suspend fun runPeerTest(
        host: String,
        port: Int = PEER_PORT,
        payloadSizes: List<Long> = listOf(1L shl 20, 10L shl 20, 50L shl 20),
        rttSamples: Int = 10,
        onProgress: (String) -> Unit = {},
    ): SpeedResult = withContext(Dispatchers.IO) {
        // Created outside the try so that the finally block can close it on success, failure and
        // cancellation alike.
        val socket = Socket()
        try {
            onProgress("Connecting to $host:$port...")
            socket.connect(InetSocketAddress(host, port), 6000)
            // Bounds every later read, so a silent peer ends the test through the catch below
            // instead of hanging.
            socket.soTimeout = 120_000
            val out = socket.getOutputStream()
            val input = socket.getInputStream()

            // Must precede any request, because the server checks these bytes first.
            out.write(PEER_MAGIC); out.flush()

            val rttSamplesMs = mutableListOf<Double>()
            // Each sample is timed from writing the ping to receiving the reply line. A reply
            // without "pong" uses up a sample slot without being counted, and end of stream stops
            // sampling early.
            for (i in 0 until rttSamples) {
                val start = System.nanoTime()
                out.write("""{"op":"ping"}""".plus('\n').toByteArray(Charsets.UTF_8)); out.flush()
                val pong = readLine(input) ?: break
                if (pong.contains("pong")) {
                    rttSamplesMs += (System.nanoTime() - start) / 1_000_000.0
                }
            }

            val runs = mutableListOf<SpeedRun>()
            for (targetBytes in payloadSizes) {
                onProgress("Testing ${humanSize(targetBytes)} upload/download...")
                val uploadRequest = buildJsonObject {
                    put("op", "upload")
                    put("bytes", targetBytes)
                }.toString() + "\n"
                // The payload follows this line without waiting for any answer; the server reads
                // exactly targetBytes before it replies.
                out.write(uploadRequest.toByteArray(Charsets.UTF_8)); out.flush()

                // Upload
                val t0 = System.nanoTime()
                var remaining = targetBytes
                while (remaining > 0) {
                    val chunk = min(remaining, BLOCK.size.toLong()).toInt()
                    out.write(BLOCK, 0, chunk)
                    remaining -= chunk
                }
                out.flush()
                // A missing reply becomes "{}", which parses but has no "seconds", so the client's
                // own elapsed time is used instead.
                val resp = readLine(input) ?: """{}"""
                val elapsed = (System.nanoTime() - t0) / 1_000_000_000.0
                // The server's figure covers only the time it spent reading the payload, whereas
                // elapsed also includes the wait for the reply line.
                val serverSeconds = try {
                    val json = Json.parseToJsonElement(resp).jsonObject
                    json["seconds"]?.jsonPrimitive?.double ?: elapsed
                } catch (_: Exception) { elapsed }

                // Download
                val downRequest = buildJsonObject {
                    put("op", "download")
                    put("bytes", targetBytes)
                }.toString() + "\n"
                out.write(downRequest.toByteArray(Charsets.UTF_8)); out.flush()
                // The timer starts after the request is sent, so it includes the server's reaction
                // time as well as the transfer.
                val d0 = System.nanoTime()
                val buf = ByteArray(64 * 1024)
                var received = 0L
                while (received < targetBytes) {
                    // Reads are capped at the bytes still owed, so no bytes beyond this payload
                    // are consumed. If the stream ends early, received stays below targetBytes,
                    // and download speed is computed from received while upload speed uses
                    // targetBytes.
                    val n = input.read(buf, 0, min(buf.size.toLong(), targetBytes - received).toInt())
                    if (n == -1) break
                    received += n
                }
                val seconds = (System.nanoTime() - d0) / 1_000_000_000.0

                runs += SpeedRun(
                    bytes = targetBytes,
                    label = humanSize(targetBytes),
                    uploadMbps = mbps(targetBytes, serverSeconds),
                    uploadSeconds = (serverSeconds * 100).roundToInt() / 100.0,
                    downloadMbps = mbps(received, seconds),
                    downloadSeconds = (seconds * 100).roundToInt() / 100.0,
                )
            }

            // Best-effort: the runs are already measured, so a failure here is ignored.
            try { out.write("""{"op":"bye"}""".plus('\n').toByteArray(Charsets.UTF_8)); out.flush() } catch (_: Exception) {}

            val rttAvg = if (rttSamplesMs.isNotEmpty()) (rttSamplesMs.average() * 10).roundToInt() / 10.0 else null
            // Jitter is the mean absolute difference between consecutive samples. Example: samples
            // 10, 12 and 11 give differences 2 and 1, so jitter is 1.5.
            val jitter = if (rttSamplesMs.size >= 2) {
                val diffs = rttSamplesMs.zipWithNext { a, b -> kotlin.math.abs(a - b) }
                (diffs.average() * 10).roundToInt() / 10.0
            } else null

            // The headline speeds are the best run for each direction, or 0.0 when payloadSizes is
            // empty.
            SpeedResult(
                ok = true,
                kind = "p2p",
                ts = Instant.now().toString(),
                engine = "basnet-peer",
                peer = "$host:$port",
                downloadMbps = runs.maxOfOrNull { it.downloadMbps } ?: 0.0,
                uploadMbps = runs.maxOfOrNull { it.uploadMbps } ?: 0.0,
                jitterMs = jitter,
                rttMs = rttAvg,
                runs = runs,
            )
        } catch (e: Exception) {
            // Any exception, such as a refused connection or a read timeout, becomes a result with
            // ok = false that carries its message.
            SpeedResult(
                ok = false, kind = "p2p", ts = Instant.now().toString(),
                engine = "basnet-peer", peer = "$host:$port",
                error = e.message ?: "Connection error",
            )
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    suspend fun runInternetSpeedTest(
        durationSeconds: Double = 5.0,
        onProgress: (String, Double) -> Unit = { _, _ -> },
    ): SpeedResult = withContext(Dispatchers.IO) {
        // The speed-test server; basnet.speedUrl points it elsewhere (e.g. a local stand-in).
        val speedBase = System.getProperty("basnet.speedUrl", "https://speed.cloudflare.com")
        try {
            // ---- Download ----
            onProgress("Measuring download throughput...", 0.0)
            val dlStart = System.currentTimeMillis()
            // Keeps opening 10 MiB requests until the deadline passes, and stops reading
            // mid-response once it does.
            val deadline = dlStart + (durationSeconds * 1000).toLong()
            var received = 0L
            while (System.currentTimeMillis() < deadline) {
                val conn = (URL("$speedBase/__down?bytes=${10 * 1024 * 1024}").openConnection() as HttpURLConnection)
                conn.connectTimeout = 4000; conn.readTimeout = 6000
                conn.inputStream.use { stream ->
                    val buf = ByteArray(32 * 1024)
                    while (System.currentTimeMillis() < deadline) {
                        val n = stream.read(buf)
                        if (n == -1) break
                        received += n
                        val elapsed = (System.currentTimeMillis() - dlStart) / 1000.0
                        // Reports the running average since dlStart, not an instantaneous rate.
                        onProgress("Downloading: ${mbps(received, elapsed)} Mbps", mbps(received, elapsed))
                    }
                }
                conn.disconnect()
            }
            // Measured after the loop, so the closing of the last connection and any overrun are
            // included.
            val dlSeconds = (System.currentTimeMillis() - dlStart) / 1000.0
            val downloadMbps = mbps(received, dlSeconds)

            // ---- Upload ----
            onProgress("Measuring upload throughput...", downloadMbps)
            val ulStart = System.currentTimeMillis()
            val ulDeadline = ulStart + (durationSeconds * 1000).toLong()
            var sent = 0L
            // Each POST declares and writes exactly this many bytes via fixed-length streaming
            // mode.
            val uploadSize = 4 * 1024 * 1024
            // The deadline is checked only between POSTs, so the last one may run past it.
            while (System.currentTimeMillis() < ulDeadline) {
                val conn = (URL("$speedBase/__up").openConnection() as HttpURLConnection)
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.setFixedLengthStreamingMode(uploadSize)
                conn.connectTimeout = 4000; conn.readTimeout = 6000
                conn.outputStream.use { out ->
                    val chunk = BLOCK.copyOf(uploadSize)
                    out.write(chunk, 0, chunk.size); out.flush()
                }
                // Counted only after the whole body has been written without an exception.
                sent += uploadSize
                val elapsed = (System.currentTimeMillis() - ulStart) / 1000.0
                onProgress("Uploading: ${mbps(sent, elapsed)} Mbps", mbps(sent, elapsed))
                conn.disconnect()
            }
            val ulSeconds = (System.currentTimeMillis() - ulStart) / 1000.0
            val uploadMbps = mbps(sent, ulSeconds)

            SpeedResult(
                ok = true, kind = "internet", ts = java.time.Instant.now().toString(),
                engine = "cloudflare", peer = URL(speedBase).host,
                downloadMbps = downloadMbps, uploadMbps = uploadMbps,
            )
        } catch (e: Exception) {
            SpeedResult(
                ok = false, kind = "internet", ts = java.time.Instant.now().toString(),
                engine = "cloudflare",
                error = e.message ?: "Speed test failed",
            )
        }
    }

    // ---- Server side (peer can receive tests) -------------------------------

    suspend fun servePeer(port: Int = PEER_PORT, onLog: (String) -> Unit = {}) =
        withContext(Dispatchers.IO) {
            // accept() wakes every second so that cancelling the caller's job stops the server.
            val server = ServerSocket(port).apply { reuseAddress = true; soTimeout = 1000 }
            onLog("BasNet peer server listening on port $port")
            try {
                while (isActive) {
                    // A timeout just loops back so that isActive is checked again.
                    val client = try { server.accept() } catch (_: SocketTimeoutException) { continue }
                    // Each client gets a 60 s read timeout, so an idle connection throws and is
                    // closed.
                    client.soTimeout = 60_000
                    // This is a plain thread rather than a coroutine, so cancelling servePeer
                    // stops accepting new clients but does not stop threads already serving.
                    Thread {
                        try {
                            val remote = client.inetAddress.hostAddress
                            val input = client.getInputStream()
                            val out = client.getOutputStream()

                            // Validate magic header
                            val magic = ByteArray(PEER_MAGIC.size)
                            // Loops because a single read may return fewer bytes than asked. If
                            // the stream ends early the buffer keeps zeros and fails the
                            // comparison.
                            var read = 0
                            while (read < magic.size) {
                                val n = input.read(magic, read, magic.size - read)
                                if (n == -1) break
                                read += n
                            }
                            // Leaves the thread body, and the finally block still closes the
                            // client.
                            if (!magic.contentEquals(PEER_MAGIC)) return@Thread

                            // Requests are handled one at a time in arrival order. A missing op,
                            // an unknown op or "bye" ends the session, and malformed JSON throws
                            // into the catch below.
                            while (true) {
                                val line = readLine(input) ?: break
                                val req = Json.parseToJsonElement(line).jsonObject
                                val op = req["op"]?.jsonPrimitive?.content ?: break
                                when (op) {
                                    "ping" -> {
                                        out.write("""{"op":"pong"}""".plus('\n').toByteArray()); out.flush()
                                    }
                                    "upload" -> {
                                        // A missing or non-numeric byte count becomes 0, so
                                        // nothing is read and the reply is sent at once.
                                        val targetBytes = req["bytes"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
                                        val t0 = System.nanoTime()
                                        val buf = ByteArray(64 * 1024)
                                        var received = 0L
                                        while (received < targetBytes) {
                                            val n = input.read(buf, 0, min(buf.size.toLong(), targetBytes - received).toInt())
                                            if (n == -1) break
                                            received += n
                                        }
                                        val seconds = (System.nanoTime() - t0) / 1_000_000_000.0
                                        // Reports the bytes actually received, which fall short if
                                        // the client closed early, together with the raw unrounded
                                        // seconds that the client prefers over its own timing.
                                        out.write("""{"bytes":$received,"seconds":$seconds}""".plus('\n').toByteArray())
                                        out.flush()
                                        onLog("$remote upload ${humanSize(received)} in ${String.format("%.2f", seconds)}s = ${mbps(received, seconds)} Mbps")
                                    }
                                    "download" -> {
                                        val targetBytes = req["bytes"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
                                        val t0 = System.nanoTime()
                                        // No reply line follows the payload; the client knows how
                                        // many bytes to expect from its own request.
                                        var remaining = targetBytes
                                        while (remaining > 0) {
                                            val chunk = min(remaining, BLOCK.size.toLong()).toInt()
                                            out.write(BLOCK, 0, chunk)
                                            remaining -= chunk
                                        }
                                        out.flush()
                                        val seconds = (System.nanoTime() - t0) / 1_000_000_000.0
                                        onLog("$remote download ${humanSize(targetBytes)} in ${String.format("%.2f", seconds)}s")
                                    }
                                    "bye" -> break
                                    else -> break
                                }
                            }
                        } catch (_: Exception) {
                            // Ignore individual client errors
                        } finally {
                            try { client.close() } catch (_: Exception) {}
                        }
                    }.start()
                }
            } finally {
                // Closing the listening socket frees the port after cancellation, while client
                // threads close their own sockets.
                try { server.close() } catch (_: Exception) {}
            }
        }
}
