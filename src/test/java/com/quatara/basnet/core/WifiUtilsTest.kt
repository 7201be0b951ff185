/*
 * Checks the pure Wi-Fi helpers in WifiUtils with plain JUnit. It covers three things: mapping a
 * frequency in MHz to a band label and a channel number, scoring channels per band to pick a
 * recommended one, and merging scans into a cache that tracks best signal, sighting count and
 * staleness. The mergeScans calls are chained, each fed the cache returned by the call before it,
 * so the expected values depend on that order.
 */
package com.quatara.basnet.core

import com.quatara.basnet.core.model.ScanAp
import com.quatara.basnet.core.wifi.WifiUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WifiUtilsTest {
    @Test
    fun bandAndChannelFromFrequencyAtTheEdges() {
        assertEquals("2.4", WifiUtils.freqToBand(2412.0))
        assertEquals("5", WifiUtils.freqToBand(5180.0))
        assertEquals("6", WifiUtils.freqToBand(5925.0))
        // 7200 MHz is outside every band the helper maps, so the label comes back as an empty
        // string rather than null.
        assertEquals("", WifiUtils.freqToBand(7200.0))
        assertEquals(1, WifiUtils.freqToChannel(2412.0))
        assertEquals(14, WifiUtils.freqToChannel(2484.0))
        assertEquals(36, WifiUtils.freqToChannel(5180.0))
        assertEquals(1, WifiUtils.freqToChannel(5955.0))
        // The 6 GHz expectations fit (freq − 5950) / 5: (5955 − 5950) / 5 = 1 and (7115 − 5950) /
        // 5 = 233.
        assertEquals(233, WifiUtils.freqToChannel(7115.0))
        assertNull(WifiUtils.freqToChannel(null))
    }

    @Test
    fun analyzeChannelsRecommendsAQuietPreferredChannel() {
        val aps = listOf(
            ScanAp(bssid = "A", band = "2.4", channel = 1, freq = 2412.0, signalDbm = -40.0),
            ScanAp(bssid = "B", band = "2.4", channel = 6, freq = 2437.0, signalDbm = -80.0),
        )
        val band = WifiUtils.analyzeChannels(aps).getValue("2.4")
        assertEquals(2, band.apCount)
        // Channel 11 has nobody on it; 1 and 6 each carry one AP.
        assertEquals(11, band.recommended)
        // The score is expected to be exactly 0.0, so the allowed delta is zero.
        assertEquals(0.0, band.recommendedScore!!, 0.0)
        // With no APs every preferred channel ties at 0: the lowest channel wins.
        assertEquals(36, WifiUtils.analyzeChannels(emptyList()).getValue("5").recommended)
        assertTrue(WifiUtils.analyzeChannels(emptyList()).getValue("5").channels.first { it.channel == 52 }.dfs)
    }

    @Test
    fun mergeScansKeepsBestSignalMarksStaleAndDropsOld() {
        val first = listOf(ScanAp(bssid = "A", signalDbm = -50.0), ScanAp(bssid = "B", signalDbm = -60.0))
        // At time 1000 the cache is empty, so A and B are each seen for the first time.
        val (_, cache1) = WifiUtils.mergeScans(first, emptyMap(), nowSeconds = 1000.0)
        // Ten seconds later only A is seen again, at a weaker −70 dBm, and the cache passed in
        // still holds B.
        val (result2, cache2) = WifiUtils.mergeScans(listOf(ScanAp(bssid = "A", signalDbm = -70.0)), cache1, nowSeconds = 1010.0)
        val a = result2.first { it.bssid == "A" }
        // The best reading is kept rather than the latest, and the second sighting raises
        // seenCount to 2.
        assertEquals(-50.0, a.bestDbm!!, 0.0)
        assertEquals(2, a.seenCount)
        assertFalse(a.stale)
        val b = result2.first { it.bssid == "B" }
        assertTrue(b.stale)
        // B was last seen at 1000 and the time is now 1010, so its age is 10 s.
        assertEquals(10.0, b.ageSeconds, 0.0)
        // Past the retain time B is gone.
        val (result3, _) = WifiUtils.mergeScans(emptyList(), cache2, nowSeconds = 1000.0 + WifiUtils.SCAN_RETAIN_SECONDS + 1)
        // At this time B is SCAN_RETAIN_SECONDS + 1 seconds old and is dropped. A was last seen at
        // 1010, so it is SCAN_RETAIN_SECONDS − 9 seconds old and is kept.
        assertEquals(listOf("A"), result3.map { it.bssid })
    }
}
