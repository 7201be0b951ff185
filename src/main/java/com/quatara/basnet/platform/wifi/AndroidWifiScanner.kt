/*
 * Reads the current Wi-Fi link and nearby access points through the Android system services,
 * turning them into WifiStatus and ScanAnalysis models. getStatus gathers link details, addressing
 * and two ping probes. getScanAnalysis reads scan results, marks the connected AP by calling
 * getStatus, merges them with the cached results of earlier calls and derives band counts, channel
 * analysis and channels shared with the current SSID. scanCache is the only state kept between
 * calls; each call reads it and then replaces it. pingHost backs both methods, so a scan analysis
 * also pays the cost of the status pings.
 */
package com.quatara.basnet.platform.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.quatara.basnet.core.model.PingResult
import com.quatara.basnet.core.model.ScanAnalysis
import com.quatara.basnet.core.model.ScanAp
import com.quatara.basnet.core.model.WifiStatus
import com.quatara.basnet.core.oui.OuiLookup
import com.quatara.basnet.core.wifi.WifiUtils
import java.net.Inet4Address
import java.net.InetAddress
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Collects Wi-Fi link status and scan results through the Android APIs.
 *
 * Noise is not available to third-party apps, so -95 dBm is assumed.
 */
class AndroidWifiScanner(private val context: Context) {

    /**
     * Nullable because the cast is safe; both public methods return ok = false instead of failing
     * when it is null.
     */
    private val wifiManager: WifiManager? =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    private val connectivityManager: ConnectivityManager? =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Holds the result of the previous mergeScans call; it is passed in on the next scan analysis
     * and replaced with the updated cache afterwards.
     */
    private var scanCache: Map<String, ScanAp> = mutableMapOf()

    @Suppress("DEPRECATION")
    suspend fun getStatus(): WifiStatus = withContext(Dispatchers.IO) {
        // Without WifiManager nothing else can be queried, so the status is reported as not ok.
        if (wifiManager == null) {
            return@withContext WifiStatus(ok = false, error = "WifiManager not available")
        }

        // When connectivityManager is null, every lookup here is null, isWifi is false and the
        // early not-connected status is returned.
        val activeNetwork = connectivityManager?.activeNetwork
        val capabilities = connectivityManager?.getNetworkCapabilities(activeNetwork)
        val linkProperties = connectivityManager?.getLinkProperties(activeNetwork)
        val isWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

        // Not being on Wi-Fi is a normal state, so ok stays true while connected is false.
        if (!isWifi) {
            return@withContext WifiStatus(
                ok = true,
                iface = "wlan0",
                connected = false,
                error = "Not connected to Wi-Fi"
            )
        }

        // Gather WifiInfo
        val wifiInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29+: NetworkCapabilities can provide WifiInfo via TransportInfo
            capabilities?.transportInfo as? WifiInfo ?: wifiManager.connectionInfo
        } else {
            // Below API 29 only the deprecated connectionInfo is available; on newer versions it
            // is used only when the transport info is not a WifiInfo.
            wifiManager.connectionInfo
        }

        // The SSID comes back wrapped in quotes, and these are stripped.
        val ssidRaw = wifiInfo?.ssid?.removeSurrounding("\"") ?: ""
        // The placeholder SSID becomes empty so it is never shown as a real network name.
        val ssid = if (ssidRaw == "<unknown ssid>") "" else ssidRaw
        // BSSIDs are uppercased so they compare equal to the uppercased scan BSSIDs in
        // getScanAnalysis.
        val bssid = wifiInfo?.bssid?.uppercase() ?: ""
        val frequency = wifiInfo?.frequency?.toDouble()
        @Suppress("DEPRECATION")
        val linkSpeedMbps = wifiInfo?.linkSpeed

        // Band from frequency
        val band = WifiUtils.freqToBand(frequency)

        // Channel from frequency
        val channel = WifiUtils.freqToChannel(frequency)

        // RSSI; -999 marks a missing value
        val rssiRaw = wifiInfo?.rssi ?: -999
        // Missing RSSI becomes null rather than -999. With the -95 dBm floor, an RSSI of -60 gives
        // an SNR estimate of 35.0.
        val rssi = if (rssiRaw != -999) rssiRaw.toDouble() else null
        val signalPercent = WifiUtils.dbmToPercent(rssi)
        // Difference between RSSI and the assumed noise floor
        val snrEstimate = rssi?.let {
            (it - WifiUtils.NOISE_FLOOR_ASSUMED).roundToInt() / 1.0
        }

        // TX/RX rates
        val txRate: Double? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Zero or negative rates become null instead of being reported as 0 Mbps.
            wifiInfo?.txLinkSpeedMbps?.toDouble()?.takeIf { it > 0 }
        } else {
            @Suppress("DEPRECATION")
            linkSpeedMbps?.toDouble()?.takeIf { it > 0 }
        }

        // The RX rate needs API 30. When it is null, the TX rate is used in its place when the
        // status is built.
        val rxRate: Double? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wifiInfo?.rxLinkSpeedMbps?.toDouble()?.takeIf { it > 0 }
        } else {
            null
        }

        // IP / Gateway / DNS
        var ipv4 = ""
        // Stays null when no IPv4 address is found, while ip stays empty.
        var prefixLength: Int? = null
        var gateway = ""
        val dns = mutableListOf<String>()

        // Only the first IPv4 address and its prefix are kept, and only the first default route
        // with an IPv4 gateway. Every IPv4 DNS server is kept, and IPv6 entries are skipped
        // throughout.
        linkProperties?.let { lp ->
            // IPv4 address
            lp.linkAddresses.forEach { addr ->
                if (addr.address is Inet4Address && ipv4.isEmpty()) {
                    ipv4 = addr.address.hostAddress ?: ""
                    prefixLength = addr.prefixLength
                }
            }
            // Default gateway
            lp.routes.forEach { route ->
                if (route.isDefaultRoute && route.gateway is Inet4Address && gateway.isEmpty()) {
                    gateway = route.gateway?.hostAddress ?: ""
                }
            }
            // DNS servers
            lp.dnsServers.forEach { dnsAddr ->
                if (dnsAddr is Inet4Address) {
                    dnsAddr.hostAddress?.let { dns.add(it) }
                }
            }
        }

        // Wi-Fi standard string
        val standard = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above the standard comes from WifiInfo. Unknown or legacy values map
            // to plain "Wi-Fi".
            when (wifiInfo?.wifiStandard) {
                ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4"
                ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5"
                // 802.11ax is labelled 6E only when the band is "6".
                ScanResult.WIFI_STANDARD_11AX -> if (band == "6") "Wi-Fi 6E" else "Wi-Fi 6"
                ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7"
                else -> "Wi-Fi"
            }
        } else {
            // Below API 30 the standard is guessed from the band alone. For example, a 5 GHz link
            // is always reported as "Wi-Fi 5".
            when (band) {
                "6" -> "Wi-Fi 6E"
                "5" -> "Wi-Fi 5"
                else -> "Wi-Fi 4"
            }
        }

        // Ping gateway and an internet host
        val gwPing = if (gateway.isNotEmpty()) pingHost(gateway, 2) else null
        // The probe host can be overridden through the basnet.probeHost system property. The
        // gateway is pinged only when one was found, but the internet probe always runs.
        val netPing = pingHost(System.getProperty("basnet.probeHost", "1.1.1.1"), 2)

        // connected needs a non-empty BSSID other than that fixed address. Width is fixed at 20
        // here, while scan entries carry their own width.
        WifiStatus(
            ok = true,
            iface = "wlan0",
            connected = bssid.isNotEmpty() && bssid != "02:00:00:00:00:00",
            ssid = ssid,
            bssid = bssid,
            freq = frequency,
            band = band,
            channel = channel,
            width = 20,
            standard = standard,
            signalDbm = rssi,
            signalPercent = signalPercent,
            noiseDbm = WifiUtils.NOISE_FLOOR_ASSUMED,
            noiseSource = "assumed",
            snrDb = snrEstimate,
            txBitrateMbps = txRate,
            rxBitrateMbps = rxRate ?: txRate, // falls back to TX rate when RX is unavailable
            ip = ipv4,
            prefix = prefixLength,
            gateway = gateway,
            dnsServers = dns,
            gatewayPing = gwPing,
            internetPing = netPing
        )
    }

    @Suppress("DEPRECATION")
    suspend fun getScanAnalysis(triggerNewScan: Boolean = true): ScanAnalysis = withContext(Dispatchers.IO) {
        // Returns a bare not-ok analysis with default fields when WifiManager is unavailable.
        if (wifiManager == null) {
            return@withContext ScanAnalysis(ok = false)
        }

        // startScan only requests a scan, and any exception is swallowed. The results read next
        // may therefore still be the system's earlier ones.
        if (triggerNewScan) {
            try {
                wifiManager.startScan()
            } catch (e: Exception) {
                // Scan throttled or not permitted
            }
        }

        // Failures while reading results, such as missing permission, give an empty list, so the
        // analysis continues with cached entries only.
        val rawResults = try {
            wifiManager.scanResults ?: emptyList()
        } catch (e: Exception) {
            emptyList<ScanResult>()
        }

        // This runs a full getStatus, including both pings, only to learn the current BSSID.
        val currentBssid = getStatus().bssid

        // Convert to ScanAp list
        val rawAps = rawResults.map { sr ->
            val bssidUpper = sr.BSSID?.uppercase() ?: ""
            val apBand = WifiUtils.freqToBand(sr.frequency.toDouble())
            val apChannel = WifiUtils.freqToChannel(sr.frequency.toDouble())

            // Channel width in MHz
            val channelWidth = when (sr.channelWidth) {
                // Widths not in this list are counted as 20 MHz.
                ScanResult.CHANNEL_WIDTH_20MHZ -> 20
                ScanResult.CHANNEL_WIDTH_40MHZ -> 40
                ScanResult.CHANNEL_WIDTH_80MHZ -> 80
                ScanResult.CHANNEL_WIDTH_160MHZ -> 160
                ScanResult.CHANNEL_WIDTH_320MHZ -> 320
                else -> 20
            }

            // The raw scan level is used directly as dBm.
            val rssiVal = sr.level.toDouble()
            val sigPct = WifiUtils.dbmToPercent(rssiVal)

            // Security from the capabilities string
            val caps = sr.capabilities
            // The first match wins, so the order matters. A string containing WPA3 is reported as
            // WPA3 even if it also mentions WPA2, and "WPA" would also match WPA2, so it is
            // checked later. EAP is checked only for WPA2.
            val security = when {
                caps.contains("WPA3") -> "WPA3"
                caps.contains("WPA2") -> if (caps.contains("EAP")) "WPA2 802.1X" else "WPA2"
                caps.contains("WPA") -> "WPA"
                caps.contains("WEP") -> "WEP"
                else -> "Open"
            }

            // An empty current BSSID never matches, so no AP is marked in use when the link status
            // gives no BSSID.
            val isCurrentAp = currentBssid.isNotEmpty() && bssidUpper == currentBssid

            ScanAp(
                inUse = isCurrentAp,
                ssid = sr.SSID ?: "",
                hidden = sr.SSID.isNullOrEmpty(),
                bssid = bssidUpper,
                channel = apChannel,
                freq = sr.frequency.toDouble(),
                band = apBand,
                width = channelWidth,
                signalPercent = sigPct,
                signalDbm = rssiVal,
                security = security,
                vendor = OuiLookup.vendor(bssidUpper)
            )
        }

        // The merged list, not the raw list, feeds every figure below, so count can exceed
        // freshCount. For example, 12 merged entries against 9 fresh results.
        val (mergedAps, updatedCache) = WifiUtils.mergeScans(rawAps, scanCache)
        scanCache = updatedCache.toMutableMap()

        // Band counts only cover the labels "2.4", "5" and "6"; APs with any other band value are
        // left out.
        val channels = WifiUtils.analyzeChannels(mergedAps)

        val bandVisibility = mapOf(
            "2.4" to mergedAps.count { it.band == "2.4" },
            "5" to mergedAps.count { it.band == "5" },
            "6" to mergedAps.count { it.band == "6" }
        )

        // Only the first in-use AP is taken.
        val connectedAp = mergedAps.firstOrNull { it.inUse }
        // Gives every distinct channel of APs sharing the connected SSID, in ascending order. For
        // example, channels 36, 1 and 36 become [1, 36]. APs with a null channel are dropped. A
        // hidden (empty) SSID yields an empty list.
        val roamingCandidates = if (connectedAp != null && connectedAp.ssid.isNotEmpty()) {
            mergedAps
                .filter { it.ssid == connectedAp.ssid }
                .mapNotNull { it.channel }
                .distinct()
                .sorted()
        } else {
            emptyList()
        }

        ScanAnalysis(
            ok = true,
            count = mergedAps.size,
            freshCount = rawResults.size,
            aps = mergedAps,
            bandCounts = bandVisibility,
            bands = channels,
            connected = connectedAp,
            connectedSsidChannels = roamingCandidates
        )
    }

    /**
     * Each attempt uses InetAddress.isReachable with a 1000 ms timeout, and only successful
     * attempts add an RTT sample.
     */
    suspend fun pingHost(host: String, count: Int = 3): PingResult = withContext(Dispatchers.IO) {
        val times = mutableListOf<Double>()
        var successCount = 0

        for (i in 0 until count) {
            // The timer starts before name resolution, so a DNS lookup is included in the first
            // sample's time.
            val start = System.nanoTime()
            try {
                val addr = InetAddress.getByName(host)
                val reachable = addr.isReachable(1000)
                // Converts nanoseconds to milliseconds. For example, 12,345,678 ns gives 12.345678
                // ms.
                val elapsed = (System.nanoTime() - start) / 1_000_000.0
                if (reachable) {
                    successCount++
                    times.add(elapsed)
                }
            } catch (e: Exception) {
                // Timeout or unreachable
            }
        }

        // A count of 0 or less reports 100% loss. For example, 1 success out of 2 gives 50.0.
        val loss = if (count > 0) ((count - successCount) * 100.0 / count) else 100.0

        // RTTs are rounded to one decimal through ×10, roundToInt and ÷10. For example, 12.345
        // becomes 123 and then 12.3.
        PingResult(
            host = host,
            count = count,
            received = successCount,
            packetLossPercent = loss,
            minRttMs = times.minOrNull()?.let { (it * 10).roundToInt() / 10.0 },
            avgRttMs = if (times.isEmpty()) null else (times.average() * 10).roundToInt() / 10.0,
            maxRttMs = times.maxOrNull()?.let { (it * 10).roundToInt() / 10.0 },
            jitterMs = if (times.size > 1) {
                // Jitter is the mean absolute difference between consecutive successful samples.
                // For example, 10, 12 and 15 ms give diffs 2 and 3, so the jitter is 2.5.
                val diffs = times.zipWithNext { a, b -> abs(a - b) }
                (diffs.average() * 10).roundToInt() / 10.0
            } else null,
            samples = times
        )
    }
}
