/*
 * Converts Wi-Fi frequencies, channels and signal levels, scores channel congestion from a scan,
 * and folds repeated scans into a BSSID-keyed cache. The band strings "2.4", "5" and "6" tie the
 * functions together. freqToBand and channelToFreq classify and place APs, apSpan and apWeight
 * turn each AP into a frequency range and a strength weight, and analyzeChannels sums those
 * weights per channel. mergeScans expects its own previous second return value as the next cache,
 * so bestDbm, seenCount and firstSeenTs build up across calls.
 */
package com.quatara.basnet.core.wifi

import com.quatara.basnet.core.model.BandAnalysis
import com.quatara.basnet.core.model.ChannelScore
import com.quatara.basnet.core.model.ScanAp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Band / channel / signal math and the merge-cache dedupe.
 * All pure — only [mergeScans] reads a clock, and only when no timestamp is
 * injected.
 */
object WifiUtils {

    /** Assumed noise floor in dBm. */
    const val NOISE_FLOOR_ASSUMED = -95.0

    /**
     * Default retention window for mergeScans; cache entries last seen longer ago than this many
     * seconds are dropped.
     */
    const val SCAN_RETAIN_SECONDS = 120.0

    /**
     * Channels that analyzeChannels limits its recommendation to; every channel listed here also
     * appears in bandChannels for the same band.
     */
    val PREFERRED_CHANNELS: Map<String, List<Int>> = mapOf(
        "2.4" to listOf(1, 6, 11),
        "5" to listOf(36, 40, 44, 48, 149, 153, 157, 161, 165),
        "6" to listOf(
            5, 21, 37, 53, 69, 85, 101, 117, 133, 149,
            165, 181, 197, 213, 229,
        ),
    )

    /** 5 GHz channels 52-144 (every 4th) treated as DFS. */
    val DFS_5GHZ: Set<Int> = (52..144 step 4).toSet()

    /**
     * The ranges are half-open except the 6 GHz one, so 5925 MHz maps to "6"; null or out-of-range
     * frequencies give an empty band, which matches no analysed band.
     */
    fun freqToBand(freqMhz: Double?): String = when {
        freqMhz == null -> ""
        freqMhz in 2400.0..<2500.0 -> "2.4"
        freqMhz in 5000.0..<5925.0 -> "5"
        freqMhz in 5925.0..7125.0 -> "6"
        else -> ""
    }

    fun freqToChannel(freqMhz: Double?): Int? {
        if (freqMhz == null) return null
        // Integer division truncates, so off-grid frequencies fall to the channel below; 2437
        // gives 6, 5180 gives 36 and 5955 gives 1.
        val mhz = freqMhz.roundToInt()
        return when {
            mhz == 2484 -> 14
            mhz in 2412..<2473 -> (mhz - 2407) / 5
            mhz in 5000..<5925 -> (mhz - 5000) / 5
            mhz == 5935 -> 2
            mhz in 5955..<7116 -> (mhz - 5950) / 5
            else -> null
        }
    }

    /**
     * Works as the inverse of freqToChannel for a known band; channel 6 on "2.4" gives 2437, and
     * an unknown band gives null.
     */
    fun channelToFreq(channel: Int, band: String): Int? = when (band) {
        "2.4" -> if (channel == 14) 2484 else 2407 + 5 * channel
        "5" -> 5000 + 5 * channel
        "6" -> 5950 + 5 * channel
        else -> null
    }

    fun bandChannels(band: String): List<Int> = when (band) {
        "2.4" -> (1..13).toList()
        "5" -> listOf(
            36, 40, 44, 48, 52, 56, 60, 64, // UNII-1 / UNII-2A (DFS)
            100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144, // UNII-2C (DFS)
            149, 153, 157, 161, 165, // UNII-3
        )
        "6" -> (1..233 step 4).toList()
        else -> emptyList()
    }

    /** Map a 0-100 signal percentage to an approximate dBm. */
    fun percentToDbm(percent: Double?): Double? =
        percent?.let { it / 2.0 - 100.0 }

    /** Inverse of [percentToDbm], clamped to 0-100. */
    fun dbmToPercent(dbm: Double?): Int? =
        dbm?.let { max(0, min(100, (2.0 * (it + 100.0)).roundToInt())) }

    /** Overlap weight of an AP by how strong it is ([0.05, 1]). */
    private fun apWeight(dbm: Double?): Double {
        // An AP with no signal still counts, at a fixed 0.2; otherwise -40 dBm or stronger weighs
        // 1.0, -70 dBm weighs 0.5, and the floor is 0.05.
        if (dbm == null) return 0.2
        return max(0.05, min(1.0, (dbm + 100.0) / 60.0))
    }

    private fun apSpan(ap: ScanAp): Pair<Double, Double> {
        // Falls back from the reported frequency to the channel centre, then to 0.0, whose span
        // overlaps no channel.
        val freq = ap.freq
            ?: ap.channel?.let { channelToFreq(it, ap.band)?.toDouble() }
            ?: 0.0
        // Widths under 20 MHz are widened to 20; an 80 MHz AP at 5210 spans 5170 to 5250.
        val half = max(ap.width.toDouble(), 20.0) / 2.0
        return freq - half to freq + half
    }

    /**
     * Rank channels per band by overlap. "Score" is the sum of the
     * signal-weight of APs overlapping the channel's 20 MHz.
     */
    fun analyzeChannels(aps: List<ScanAp>): Map<String, BandAnalysis> {
        val out = LinkedHashMap<String, BandAnalysis>()
        for (band in listOf("2.4", "5", "6")) {
            val bandAps = aps.filter { it.band == band }
            val channels = mutableListOf<ChannelScore>()
            for (ch in bandChannels(band)) {
                val freq = channelToFreq(ch, band) ?: continue
                val lo = freq - 10.0
                val hi = freq + 10.0
                var count = 0
                var score = 0.0
                for (ap in bandAps) {
                    val (s, e) = apSpan(ap)
                    // The comparisons are strict, so touching edges don't count; an AP on channel
                    // 1 (2402-2422) overlaps channel 2 but not channel 5, whose window starts at
                    // 2422.
                    if (e > lo && s < hi) {
                        count += 1
                        score += apWeight(ap.signalDbm)
                    }
                }
                channels.add(
                    ChannelScore(
                        channel = ch,
                        freq = freq,
                        apCount = count,
                        score = (score * 100).roundToInt() / 100.0,
                        dfs = band == "5" && ch in DFS_5GHZ,
                        preferred = (PREFERRED_CHANNELS[band] ?: emptyList()).contains(ch),
                    ),
                )
            }
            // Preferred channels are the candidates whenever the band has any; ties on score go to
            // fewer APs, then to the lower channel number.
            val candidates = channels.filter { it.preferred }.ifEmpty { channels }
            val best = candidates.minWithOrNull(
                compareBy<ChannelScore> { it.score }.thenBy { it.apCount }.thenBy { it.channel },
            )
            // Every band gets an entry, in 2.4, 5, 6 order, even with no APs; in that case all
            // scores are 0 and the lowest preferred channel is recommended.
            out[band] = BandAnalysis(
                apCount = bandAps.size,
                channels = channels,
                recommended = best?.channel,
                recommendedScore = best?.score,
            )
        }
        return out
    }

    /**
     * Fold a fresh scan into the retained cache. Keyed by BSSID:
     * cache entries last seen within [retainSeconds] are kept;
     * `inUse` only applies to APs the current scan actually saw.
     * [nowSeconds] can be injected instead of reading the clock.
     */
    fun mergeScans(
        fresh: List<ScanAp>,
        cache: Map<String, ScanAp>,
        nowSeconds: Double = System.currentTimeMillis() / 1000.0,
        retainSeconds: Double = SCAN_RETAIN_SECONDS,
    ): Pair<List<ScanAp>, Map<String, ScanAp>> {
        val merged = LinkedHashMap<String, ScanAp>()
        for ((b, e) in cache) {
            // lastSeenTs is in milliseconds while nowSeconds is in seconds, hence the division by
            // 1000.
            if (nowSeconds - e.lastSeenTs / 1000.0 <= retainSeconds) merged[b] = e
        }
        val now = (nowSeconds * 1000).toLong()
        for (raw in fresh) {
            val prev = merged[raw.bssid]
            val prevBest = prev?.bestDbm
            val sig = raw.signalDbm
            // bestDbm keeps the strongest reading ever seen; a missing current signal never lowers
            // it, but with no earlier best it stays null.
            val best = if (prevBest == null) {
                sig
            } else {
                if (sig != null && sig > prevBest) sig else prevBest
            }
            // A BSSID repeated within one scan overwrites its own entry and is counted twice in
            // seenCount.
            merged[raw.bssid] = raw.copy(
                stale = false,
                bestDbm = best,
                seenCount = (prev?.seenCount ?: 0) + 1,
                firstSeenTs = prev?.firstSeenTs ?: now,
                lastSeenTs = now,
            )
        }
        val freshBssids = fresh.asSequence().map { it.bssid }.toSet()
        // The age and stale flags go only into the returned list; the merged map handed back as
        // the cache keeps entries as stored. Current APs sort first, strongest first, and a
        // missing signal sorts as -999 dBm, after all others.
        val result = merged.map { (key, ap) ->
            val stale = key !in freshBssids
            ap.copy(
                stale = stale,
                inUse = if (stale) false else ap.inUse,
                ageSeconds = (10.0 * (nowSeconds - ap.lastSeenTs / 1000.0)).roundToInt() / 10.0,
            )
        }.sortedWith(
            compareByDescending<ScanAp> { !it.stale }.thenByDescending { it.signalDbm ?: -999.0 },
        )
        return result to merged
    }

    /** Signal colour: red (weak) -> amber -> green (strong), packed ARGB. */
    fun signalColor(dbm: Double?): Long {
        if (dbm == null) return 0xFF808080 // Grey
        // t runs from 0 at -90 dBm to 1 at -50 dBm. Below the midpoint red stays at 230 while
        // green rises; above it green stays at 200 while red falls to 60, so -60 dBm gives red 145
        // and green 200.
        val t = ((dbm + 90.0) / 40.0).coerceIn(0.0, 1.0)
        val red = if (t < 0.5) 230 else (230.0 * (1.0 - (t - 0.5) * 2.0) + 60.0 * (t - 0.5) * 2.0).roundToInt()
        val green = if (t < 0.5) (60.0 + 140.0 * t * 2.0).roundToInt() else 200
        val blue = 60
        // Alpha is fixed at 0xFF and blue at 60.
        return (0xFFL shl 24) or (red.toLong() shl 16) or (green.toLong() shl 8) or blue.toLong()
    }
}
