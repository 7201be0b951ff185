package com.quatara.basnet.platform.lan

import com.quatara.basnet.core.model.DiscoveredHost
import com.quatara.basnet.core.oui.OuiLookup
import java.io.File
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Finds the live hosts of the local IPv4 subnet: every host address is probed for reachability, a
 * few at a time, and each one that answers is described with what this device can learn about it.
 */
object SubnetDiscovery {
    private const val PARALLEL = 16
    private const val TIMEOUT_MS = 400

    suspend fun discoverSubnet(
        localIp: String,
        prefix: Int,
        gateway: String,
        onProgress: (Int, Int) -> Unit,
    ): List<DiscoveredHost> = withContext(Dispatchers.IO) {
        val addresses = hostAddresses(localIp, prefix)
        val arp = readArpTable()
        val done = AtomicInteger(0)
        onProgress(0, addresses.size)
        val gate = Semaphore(PARALLEL)
        addresses.map { ip ->
            async {
                gate.withPermit {
                    val host = probe(ip, localIp, gateway, arp)
                    onProgress(done.incrementAndGet(), addresses.size)
                    host
                }
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * The host addresses of the subnet, network and broadcast left out. Subnets wider than /24 are
     * walked only in the /24 that holds [localIp], so a scan stays within a few hundred probes.
     */
    private fun hostAddresses(localIp: String, prefix: Int): List<String> {
        val ip = InetAddress.getByName(localIp).address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
        val bits = prefix.coerceIn(24, 32)
        val mask = (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
        val network = ip and mask
        val broadcast = network or (mask.inv() and 0xFFFFFFFFL)
        val range = if (bits >= 31) network..broadcast else (network + 1) until broadcast
        return range.map { n -> (3 downTo 0).joinToString(".") { ((n shr (it * 8)) and 0xFF).toString() } }
    }

    private fun probe(ip: String, localIp: String, gateway: String, arp: Map<String, String>): DiscoveredHost? {
        val addr = InetAddress.getByName(ip)
        val start = System.nanoTime()
        val alive = try { addr.isReachable(TIMEOUT_MS) } catch (_: Exception) { false }
        if (!alive) return null
        val pingMs = ((System.nanoTime() - start) / 100_000.0).roundToInt() / 10.0
        // A loopback address has no LAN name, so it is not looked up.
        val name = if (addr.isLoopbackAddress) "" else addr.canonicalHostName.takeIf { it != ip } ?: ""
        val mac = arp[ip] ?: ""
        return DiscoveredHost(
            ip = ip,
            mac = mac,
            vendor = if (mac.isEmpty()) "" else OuiLookup.vendor(mac),
            hostname = name,
            isGateway = ip == gateway,
            isSelf = ip == localIp,
            kind = if (ip == gateway) "gateway" else "generic",
            sources = listOfNotNull("ping", if (mac.isNotEmpty()) "arp" else null),
            pingMs = pingMs,
        )
    }

    /** IP to MAC from the kernel's ARP table, where the platform lets the app read it. */
    private fun readArpTable(): Map<String, String> = try {
        File("/proc/net/arp").readLines().drop(1).mapNotNull { line ->
            val cols = line.trim().split(Regex("\\s+"))
            if (cols.size >= 4 && cols[3] != "00:00:00:00:00:00") cols[0] to cols[3].uppercase() else null
        }.toMap()
    } catch (_: Exception) {
        emptyMap()
    }
}
