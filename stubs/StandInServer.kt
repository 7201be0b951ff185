/*
 * Stand-in for the outside servers the app talks to, which cannot be reached here: the HTTPS trace
 * endpoint (DiagnosticsEngine's step 8), the internet speed-test server (PeerProtocol's __down and
 * __up) and the update server (UpdateChecker). One local HTTP server on loopback does the real work
 * of all three: it sends the number of bytes asked for, reads and counts what is posted, answers
 * the trace with the caller's address and a colo= line, and serves the update folder it is given
 * (the version document and the file to download) as files.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StandInServer(port: Int, val updateDir: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)

    /** Bytes received by __up since the server started. */
    @Volatile var uploadedBytes = 0L
        private set

    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/cdn-cgi/trace") { ex ->
            val body = "ip=${ex.remoteAddress.address.hostAddress}\nts=${System.currentTimeMillis() / 1000.0}\n" +
                "visit_scheme=http\ncolo=LOCAL\n"
            send(ex, body.toByteArray())
        }
        server.createContext("/__down") { ex ->
            val bytes = Regex("bytes=(\\d+)").find(ex.requestURI.rawQuery ?: "")?.groupValues?.get(1)?.toLong() ?: 0L
            ex.sendResponseHeaders(200, bytes)
            ex.responseBody.use { out ->
                val block = ByteArray(64 * 1024)
                var left = bytes
                try {
                    while (left > 0) {
                        val n = minOf(left, block.size.toLong()).toInt()
                        out.write(block, 0, n)
                        left -= n
                    }
                } catch (_: Exception) {
                    // The client stops reading at its deadline.
                }
            }
        }
        server.createContext("/__up") { ex ->
            val buf = ByteArray(64 * 1024)
            var total = 0L
            ex.requestBody.use { input ->
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                }
            }
            synchronized(this) { uploadedBytes += total }
            send(ex, "{\"received\":$total}".toByteArray())
        }
        server.createContext("/update/") { ex ->
            val file = File(updateDir, ex.requestURI.path.removePrefix("/update/"))
            if (file.isFile && file.canonicalPath.startsWith(updateDir.canonicalPath)) {
                send(ex, file.readBytes())
            } else {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
    }

    private fun send(ex: HttpExchange, body: ByteArray) {
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    fun start(): StandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        /** The port that the build's settings (pom.xml, basnet.* properties) point at. */
        const val DEFAULT_PORT = 18089

        /** One server per JVM on [DEFAULT_PORT], serving updates from a fresh temporary folder. */
        val shared: StandInServer by lazy {
            StandInServer(DEFAULT_PORT, kotlin.io.path.createTempDirectory("basnet-update").toFile()).start()
        }
    }
}
