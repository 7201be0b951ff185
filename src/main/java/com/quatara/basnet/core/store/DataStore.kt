package com.quatara.basnet.core.store

import android.content.Context
import com.quatara.basnet.core.model.HeatmapPlan
import com.quatara.basnet.core.model.RoamRecord
import com.quatara.basnet.core.model.SpeedResult
import com.quatara.basnet.core.sinks.AppConfig
import java.io.File
import java.io.FileNotFoundException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps app data as JSON files under a "basnet" folder in the app's private files directory, and
 * reads each file again on every call instead of caching its contents.
 */
class DataStore(private val context: Context) {

    /**
     * ignoreUnknownKeys lets older or newer files with extra fields still decode, and
     * encodeDefaults writes fields left at their default values as well.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Each getter builds a new File and calls mkdirs on every access, so the folder exists before
     * any read or write that uses it.
     */
    private val baseDir: File get() = File(context.filesDir, "basnet").also { it.mkdirs() }
    private val heatmapDir: File get() = File(baseDir, "heatmaps").also { it.mkdirs() }
    private val scenarioDir: File get() = File(baseDir, "scenarios").also { it.mkdirs() }
    private val runsDir: File get() = File(baseDir, "runs").also { it.mkdirs() }

    fun loadHistory(): List<SpeedResult> {
        val file = File(baseDir, "history.json")
        if (!file.exists()) return emptyList()
        try {
            return json.decodeFromString<List<SpeedResult>>(file.readText())
        } catch (_: Exception) {
            // The unreadable file is kept aside, so that the next add does not overwrite it.
            file.renameTo(File(baseDir, "history.json.bad"))
            return emptyList()
        }
    }

    fun addHistory(entry: SpeedResult) {
        // A missing or unparsable file loads as empty (the latter kept as history.json.bad), so
        // this write keeps only the new entry.
        val current = loadHistory().toMutableList()
        // Newest entries come first, and the list holds at most 200. Each add grows it by only
        // one, so dropping the last item is enough: 200 stored plus one new makes 201, and the
        // oldest is dropped to leave 200.
        current.add(0, entry)
        if (current.size > 200) current.removeAt(current.lastIndex)
        // writeText replaces the whole file with the trimmed list.
        File(baseDir, "history.json").writeText(json.encodeToString(current))
    }

    fun clearHistory() {
        File(baseDir, "history.json").delete()
    }

    fun loadRoamEvents(): List<RoamRecord> {
        val file = File(baseDir, "roam.json")
        if (!file.exists()) return emptyList()
        try {
            return json.decodeFromString<List<RoamRecord>>(file.readText())
        } catch (_: Exception) {
            // The unreadable file is kept aside, so that the next add does not overwrite it.
            file.renameTo(File(baseDir, "roam.json.bad"))
            return emptyList()
        }
    }

    fun addRoamEvent(event: RoamRecord) {
        // Uses the same newest-first order and 200-entry cap as addHistory. An unparsable file was
        // already moved aside as roam.json.bad by loadRoamEvents.
        val current = loadRoamEvents().toMutableList()
        current.add(0, event)
        if (current.size > 200) current.removeAt(current.lastIndex)
        File(baseDir, "roam.json").writeText(json.encodeToString(current))
    }

    fun clearRoamEvents() {
        File(baseDir, "roam.json").delete()
    }

    @Throws(FileNotFoundException::class)
    fun appendMonitorSample(sampleJson: String) {
        val file = File(baseDir, "monitor.jsonl")
        // Stores one sample per line, and appendText creates the file if it is missing. A sample
        // that contains line breaks would later be returned as separate lines.
        file.appendText(sampleJson + "\n")
    }

    @Throws(FileNotFoundException::class)
    fun getMonitorSamples(limit: Int = 100): List<String> {
        val file = File(baseDir, "monitor.jsonl")
        if (!file.exists()) return emptyList()
        return file.readLines().takeLast(limit)
    }

    fun listHeatmaps(): List<HeatmapPlan> {
        // listFiles returns null if the folder cannot be listed, which gives an empty list. Files
        // that fail to decode are skipped without being renamed.
        return heatmapDir.listFiles { _, name -> name.endsWith(".json") }
            ?.mapNotNull {
                try { json.decodeFromString<HeatmapPlan>(it.readText()) }
                catch (_: Exception) { null }
            }
            ?.sortedByDescending { it.updated }
            ?: emptyList()
    }

    fun saveHeatmap(plan: HeatmapPlan) {
        // The file name comes from the slug, so saving a plan whose slug already exists overwrites
        // that plan. deleteHeatmap finds files by the same naming.
        File(heatmapDir, "${plan.slug}.json").writeText(json.encodeToString(plan))
    }

    fun deleteHeatmap(slug: String) {
        File(heatmapDir, "$slug.json").delete()
    }

    fun loadConfig(): AppConfig {
        val file = File(baseDir, "config.json")
        if (!file.exists()) return AppConfig()
        // Unlike history, an unparsable config is not set aside. Defaults are returned, and the
        // next saveConfig overwrites the file.
        return try { json.decodeFromString<AppConfig>(file.readText()) }
        catch (_: Exception) { AppConfig() }
    }

    fun saveConfig(config: AppConfig) {
        File(baseDir, "config.json").writeText(json.encodeToString(config))
    }
}
