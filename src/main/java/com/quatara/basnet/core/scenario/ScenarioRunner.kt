package com.quatara.basnet.core.scenario

import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

/** A scenario action: gets the step's own map (name, action, assert and any fields it carries). */
typealias ScenarioAction = suspend (step: Map<String, Any?>) -> JsonElement

/**
 * Runs a parsed scenario (ScenarioEngine.parseScenario): every step once per pass, the passes being
 * repeat times each label. Each step's action result is checked with ScenarioEngine's assertions.
 */
object ScenarioRunner {
    /** The models' property names in snake_case (signalDbm is signal_dbm), as scenarios assert them. */
    val json = Json { namingStrategy = JsonNamingStrategy.SnakeCase; encodeDefaults = true }

    inline fun <reified T> toJson(value: T): JsonElement = json.encodeToJsonElement(value)

    suspend fun run(scenario: Map<String, Any?>, actions: Map<String, ScenarioAction>): ScenarioRunResult {
        val started = Instant.now().toString()
        val repeat = ((scenario["repeat"] as? Number)?.toInt() ?: 1).coerceAtLeast(1)
        val labels = (scenario["labels"] as? List<*>)?.map { it.toString() }?.ifEmpty { null } ?: listOf("")
        val steps = (scenario["steps"] as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: emptyList()

        val passes = mutableListOf<PassResult>()
        for (round in 0 until repeat) {
            for (label in labels) {
                val results = steps.map { runStep(it, actions) }
                val failed = results.count { !it.ok }
                passes += PassResult(passes.size + 1, label, results.size - failed, failed, failed == 0, results)
            }
        }
        val failed = passes.sumOf { it.failed }
        return ScenarioRunResult(
            name = scenario["name"]?.toString() ?: "",
            started = started,
            finished = Instant.now().toString(),
            ok = failed == 0,
            passed = passes.sumOf { it.passed },
            failed = failed,
            passes = passes,
        )
    }

    private suspend fun runStep(step: Map<String, Any?>, actions: Map<String, ScenarioAction>): StepResult {
        val name = step["name"]?.toString() ?: ""
        val action = step["action"]?.toString() ?: ""
        val t0 = System.nanoTime()
        fun seconds() = ((System.nanoTime() - t0) / 1e7).roundToInt() / 100.0
        return try {
            val run = actions[action] ?: throw IllegalArgumentException("unknown action '$action'")
            val data = run(step)
            val assertions = (step["assert"] as? Map<*, *>).orEmpty().map { (path, expr) ->
                ScenarioEngine.evaluateAssertion(path.toString(), expr.toString(), data)
            }
            // The summary keeps the result's top-level values, as text.
            val summary = (data as? JsonObject).orEmpty()
                .filterValues { it is JsonPrimitive }
                .mapValues { (it.value as JsonPrimitive).content }
            StepResult(name, action, seconds(), assertions.all { it.ok }, summary, assertions)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            StepResult(name, action, seconds(), false, error = e.message ?: e.toString())
        }
    }
}
