/*
 * Exercises DataStore's JSON-file persistence under Robolectric, using the application context so
 * files land in the app's files directory. Each test builds its store over the same directory,
 * which is why some tests clear history before relying on it. The tests cover newest-first capped
 * history, renaming unreadable files aside, roam events, the monitor sample log, heatmap plans and
 * the app config.
 */
package com.quatara.basnet.core.store

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quatara.basnet.core.model.HeatmapPlan
import com.quatara.basnet.core.model.RoamRecord
import com.quatara.basnet.core.model.SpeedResult
import com.quatara.basnet.core.sinks.AppConfig
import com.quatara.basnet.core.sinks.SinkConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    private val store = DataStore(ApplicationProvider.getApplicationContext())

    @Test
    fun historyIsNewestFirstAndCapped() {
        // Entries t0..t200 are added, 201 in all. With a cap of 200 the oldest, t0, is dropped,
        // leaving t200 first and t1 last.
        repeat(201) { store.addHistory(SpeedResult(ts = "t$it")) }
        val history = store.loadHistory()
        assertEquals(200, history.size)
        assertEquals("t200", history.first().ts)
        assertEquals("t1", history.last().ts)
        store.clearHistory()
        assertTrue(store.loadHistory().isEmpty())
    }

    @Test
    fun unreadableHistoryAndRoamFilesAreKeptAsideWhenAnEntryIsAdded() {
        val dir = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "basnet")
        store.clearHistory()
        // Truncated JSON that cannot be parsed.
        File(dir, "history.json").writeText("""[{"ts":"old"""")
        File(dir, "roam.json").writeText("""[{"ts":"old"""")
        // Adding an entry on top of an unreadable file starts a new list instead of failing. The
        // old bytes survive unchanged in a copy with a .bad suffix.
        store.addHistory(SpeedResult(ts = "new"))
        store.addRoamEvent(RoamRecord("new", "A", "B", "Lab"))
        assertEquals(listOf("new"), store.loadHistory().map { it.ts })
        assertEquals(listOf("new"), store.loadRoamEvents().map { it.ts })
        assertEquals("""[{"ts":"old"""", File(dir, "history.json.bad").readText())
        assertEquals("""[{"ts":"old"""", File(dir, "roam.json.bad").readText())
    }

    @Test
    fun roamMonitorHeatmapAndConfigRoundTrip() {
        store.addRoamEvent(RoamRecord("t1", "A", "B", "Lab"))
        store.addRoamEvent(RoamRecord("t2", "B", "C", "Lab"))
        assertEquals(listOf("t2", "t1"), store.loadRoamEvents().map { it.ts })
        store.clearRoamEvents()
        assertTrue(store.loadRoamEvents().isEmpty())

        (1..5).forEach { store.appendMonitorSample("""{"n":$it}""") }
        // getMonitorSamples(2) returns the last two appended samples in append order, so the older
        // of the two comes first.
        assertEquals(listOf("""{"n":4}""", """{"n":5}"""), store.getMonitorSamples(2))

        store.saveHeatmap(HeatmapPlan("Old", "old", updated = "2026-01-01"))
        store.saveHeatmap(HeatmapPlan("New", "new", updated = "2026-02-01"))
        // Plans are listed with the later updated value first, regardless of the order they were
        // saved in.
        assertEquals(listOf("new", "old"), store.listHeatmaps().map { it.slug })
        store.deleteHeatmap("old")
        assertEquals(listOf("new"), store.listHeatmaps().map { it.slug })

        val config = AppConfig(sinks = listOf(SinkConfig("file", path = "/tmp/x")), latencyTargets = listOf("127.0.0.1"))
        store.saveConfig(config)
        // loadConfig must return a value equal to the one saved, sinks and latency targets
        // included.
        assertEquals(config, store.loadConfig())
    }
}
