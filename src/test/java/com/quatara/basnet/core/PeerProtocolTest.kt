/*
 * Runs the peer protocol's server and client against each other on loopback, checks that a port
 * with no listener gives an error result, and runs the internet test against the shared server.
 */
package com.quatara.basnet.core

import com.quatara.basnet.core.speed.PeerProtocol
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandInServer

class PeerProtocolTest {
    /**
     * Binds to port 0 to let the OS choose a port, then closes the socket and returns only the
     * port number.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test
    fun peerServerAndClientOnLoopback() = runBlocking {
        val port = freePort()
        val server = launch(Dispatchers.IO) { PeerProtocol.servePeer(port) }
        // Gives servePeer time to bind before the client connects.
        Thread.sleep(300)
        val result = PeerProtocol.runPeerTest("127.0.0.1", port, listOf(64L * 1024, 256L * 1024), rttSamples = 3)
        // The server is stopped before the assertions, so a failed assertion does not leave it
        // running.
        server.cancelAndJoin()
        // The result's error text is the assertion message, so a failed run shows why it failed.
        assertTrue(result.error, result.ok)
        assertEquals("p2p", result.kind)
        assertEquals(listOf(64L * 1024, 256L * 1024), result.runs.map { it.bytes })
        assertTrue(result.downloadMbps > 0 && result.uploadMbps > 0)
        assertNotNull(result.rttMs)
    }

    @Test
    fun closedPortGivesAnError() = runBlocking {
        val result = PeerProtocol.runPeerTest("127.0.0.1", freePort(), listOf(1024L), rttSamples = 1)
        assertFalse(result.ok)
        assertTrue(result.error.isNotEmpty())
    }

    @Test
    fun internetTestAgainstTheStandIn() = runBlocking {
        val before = StandInServer.shared.uploadedBytes
        val result = PeerProtocol.runInternetSpeedTest(0.5)
        assertTrue(result.error, result.ok)
        assertTrue(result.downloadMbps > 0 && result.uploadMbps > 0)
        // A rise in uploadedBytes shows that the upload phase reached the server.
        assertTrue(StandInServer.shared.uploadedBytes > before)
    }
}
