/*
 * Runs an ordered chain of Wi-Fi and network checks against a WifiStatus snapshot and appends one
 * DiagnosticStep per check, each rated pass, warn or fail with a detail and an optional hint.
 * Pings go through the caller-supplied pingFunction, while the DNS lookup and the HTTPS probe run
 * here directly, all on the IO dispatcher. A missing interface ends the run after the first step.
 * Otherwise every later check runs, and the steps are folded into an overall verdict, a root-cause
 * layer and an elapsed time. System properties can replace the DNS host, probe host and trace URL.
 */
package com.quatara.basnet.core.diag

import com.quatara.basnet.core.model.DiagnosticStep
import com.quatara.basnet.core.model.DiagnosticsResult
import com.quatara.basnet.core.model.WifiStatus
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

object DiagnosticsEngine {

    /**
     * Core Diagnostics engine. Runs the layered root-cause checks.
     */
    suspend fun run(
        status: WifiStatus,
        pingFunction: suspend (String, Int) -> Pair<Double?, Double>
    ): DiagnosticsResult = withContext(Dispatchers.IO) {
        // Wall-clock start time, used for durationSeconds in both the early result and the final
        // result.
        val startTime = System.currentTimeMillis()
        val steps = mutableListOf<DiagnosticStep>()

        // 1. Wi-Fi radio (up / has interface)
        if (status.iface.isEmpty()) {
            steps.add(DiagnosticStep("Wi-Fi radio", "fail", "no wireless interface found", "Check if Wi-Fi is enabled in settings."))
            return@withContext DiagnosticsResult(
                ok = true,
                ts = Instant.now().toString(),
                summary = "fail",
                layer = "Wi-Fi radio",
                steps = steps,
                durationSeconds = (System.currentTimeMillis() - startTime) / 1000.0
            )
        }
        steps.add(DiagnosticStep("Wi-Fi radio", "pass", "${status.iface} active"))

        // 2. Association (connected to SSID)
        if (!status.connected) {
            steps.add(DiagnosticStep("Association", "fail", "not associated with any access point", "Connect to a Wi-Fi network in Settings."))
        } else {
            val assocDetail = "${status.ssid} via ${status.bssid} \u00B7 ch ${status.channel ?: "--"} (${status.band} GHz, ${status.width} MHz)"
            steps.add(DiagnosticStep("Association", "pass", assocDetail))
        }

        // 3. Signal (link-quality classification RSSI/SNR)
        if (status.signalDbm != null) {
            // Thresholds are in dBm: -60 passes, -70 warns because it lies between -75 and -67,
            // and -80 fails.
            val sigStatus = when {
                status.signalDbm >= -67.0 -> "pass"
                status.signalDbm >= -75.0 -> "warn"
                else -> "fail"
            }
            val sigDetail = "${status.signalDbm} dBm \u00B7 SNR ${status.snrDb ?: "--"} dB"
            val sigHint = if (sigStatus != "pass") "Move closer to the AP or eliminate physical obstructions." else ""
            steps.add(DiagnosticStep("Signal", sigStatus, sigDetail, sigHint))

            // Speed / Phy rate check
            val phyRate = status.txBitrateMbps ?: 0.0
            val rateStatus = when {
                phyRate >= 100.0 -> "pass"
                phyRate >= 24.0 -> "warn"
                else -> "fail"
            }
            val rateDetail = "TX ${phyRate.toInt()} Mbps \u00B7 RX ${(status.rxBitrateMbps ?: 0.0).toInt()} Mbps"
            val rateHint = if (rateStatus != "pass") "Low link rate indicates interference or signal degradation." else ""
            steps.add(DiagnosticStep("Link rate", rateStatus, rateDetail, rateHint))
        }

        // 4. IP address (DHCP configured)
        if (status.ip.isEmpty()) {
            steps.add(DiagnosticStep("IP address", "fail", "no IPv4 address", "DHCP failed. Check the router DHCP pool or reconnect."))
        } else {
            // Prefix 24 is only a display default when none is known and affects no verdict.
            val ipDetail = "${status.ip}/${status.prefix ?: 24} \u00B7 gateway ${status.gateway.ifEmpty { "none" }}"
            steps.add(DiagnosticStep("IP address", "pass", ipDetail))
        }

        // 5. Gateway reachability (local hop ping)
        if (status.gateway.isNotEmpty()) {
            val gw = status.gateway
            // pingFunction returns the average round trip in ms, null when nothing answered, and
            // the loss as a percentage. Here 3 is passed as its second argument.
            val (avg, loss) = pingFunction(gw, 3)
            // Pass needs zero loss and an average under 25 ms, and a null average is treated as
            // 999 ms so it cannot pass. Anything below 100% loss warns: 33% loss at 5 ms warns,
            // and 100% loss fails.
            val pingStatus = when {
                loss == 0.0 && (avg ?: 999.0) < 25.0 -> "pass"
                loss < 100.0 -> "warn"
                else -> "fail"
            }
            val avgLabel = avg?.let { String.format("%.1f", it) } ?: "--"
            val pingDetail = "$avgLabel ms avg \u00B7 ${loss.toInt()}% loss"
            val pingHint = if (pingStatus != "pass") "Local hop to the gateway is slow or lossy: the Wi-Fi link is the bottleneck." else ""
            steps.add(DiagnosticStep("Gateway reachability", pingStatus, pingDetail, pingHint))
        }

        // 6. DNS resolution
        try {
            val dnsStart = System.currentTimeMillis()
            val addr = InetAddress.getByName(System.getProperty("basnet.dnsTestHost", "one.one.one.one"))
            val dnsEnd = System.currentTimeMillis()
            steps.add(DiagnosticStep("DNS resolution", "pass", "resolved ${addr.hostAddress} in ${dnsEnd - dnsStart}ms"))
        } catch (e: Exception) {
            steps.add(DiagnosticStep("DNS resolution", "fail", e.message ?: "Lookup failed", "DNS failed while IP is assigned: switch DNS provider."))
        }

        // 7. Internet reachability (ping the probe host, 1.1.1.1 unless basnet.probeHost names another)
        val probeHost = System.getProperty("basnet.probeHost", "1.1.1.1")
        val (cfAvg, cfLoss) = pingFunction(probeHost, 3)
        // This uses the same rule as the gateway check but with an 80 ms limit, so 60 ms with 0%
        // loss passes and 100 ms with 0% loss warns.
        val cfStatus = when {
            cfLoss == 0.0 && (cfAvg ?: 999.0) < 80.0 -> "pass"
            cfLoss < 100.0 -> "warn"
            else -> "fail"
        }
        val cfAvgLabel = cfAvg?.let { String.format("%.1f", it) } ?: "--"
        val cfDetail = "$probeHost: $cfAvgLabel ms avg \u00B7 ${cfLoss.toInt()}% loss"
        val cfHint = if (cfStatus != "pass") "Gateway is reachable but internet ping is degraded: upstream ISP issue." else ""
        steps.add(DiagnosticStep("Internet reachability", cfStatus, cfDetail, cfHint))

        // 8. HTTPS (trace request, Cloudflare edge detection)
        try {
            val start = System.currentTimeMillis()
            val url = URL(System.getProperty("basnet.traceUrl", "https://www.cloudflare.com/cdn-cgi/trace"))
            val conn = url.openConnection() as HttpURLConnection
            // Connect and read are each limited to 4 s, so a stalled probe ends in the catch below
            // as a fail step.
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            // Lines are read until the first colo= entry. If none appears, the edge label stays
            // empty and the step still passes.
            val colo = conn.inputStream.bufferedReader().use { br ->
                var c = ""
                for (line in br.lineSequence()) {
                    if (line.startsWith("colo=")) {
                        c = line.substringAfter("colo=")
                        break
                    }
                }
                c
            }
            conn.disconnect()
            val dur = System.currentTimeMillis() - start
            steps.add(DiagnosticStep("HTTPS", "pass", "OK in ${dur}ms (edge $colo)"))
        } catch (e: Exception) {
            // Exception text is cut to 100 characters to keep the detail short.
            steps.add(DiagnosticStep("HTTPS", "fail", e.message?.take(100) ?: "HTTPS probe failed", "Ping works but HTTPS fails: captive portal, proxy or MTU issue."))
        }

        // Derive overall diagnostic health verdict
        var overall = "pass"
        // A fail stops the scan because nothing outranks it. A warn only sets overall, so a later
        // fail still wins: pass, warn, fail gives fail.
        for (s in steps) {
            if (s.status == "fail") {
                overall = "fail"
                break
            }
            if (s.status == "warn") {
                overall = "warn"
            }
        }

        // Root cause is the first step that did not pass
        val rootCauseName = steps.firstOrNull { it.status != "pass" }?.name ?: ""

        // ok is true even when checks failed, because summary carries the verdict. layer is empty
        // when every step passed.
        DiagnosticsResult(
            ok = true,
            ts = Instant.now().toString(),
            summary = overall,
            layer = rootCauseName,
            steps = steps,
            durationSeconds = ((System.currentTimeMillis() - startTime) / 100.0).roundToInt() / 10.0
        )
    }
}
