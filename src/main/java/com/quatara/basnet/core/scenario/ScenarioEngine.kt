/*
 * Parses scenario text into a generic map and checks assertions against a JSON result. Text
 * starting with a brace is read as JSON and anything else as YAML. evaluateAssertion resolves a
 * dot path through resolvePath, which can match many nodes. It then splits the operator from the
 * expected text and requires checkSingle to pass for every matched node. No state is shared
 * between calls.
 */
package com.quatara.basnet.core.scenario

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

/**
 * Scenario Engine: Data-driven declarative test scenarios.
 */
object ScenarioEngine {

    /** Default scenario YAML. */
    const val DEFAULT_SCENARIO_YAML = """name: Office AP acceptance
repeat: 1
labels: [Desk]
steps:
  - name: Link quality
    action: wifi.status
    assert:
      connected: "== true"
      signal_dbm: ">= -75"
  - name: Gateway Latency
    action: lan.latency
    assert:
      "targets[*].loss_percent": "== 0"
      "targets[*].avg_ms": "< 60"
  - name: Diagnostics Ladder
    action: diag
    assert:
      summary: "in [pass, warn]"
"""

    /**
     * Parses YAML/JSON text into a generic scenario map.
     */
    fun parseScenario(text: String): Map<String, Any?> {
        // Trimming first lets JSON with leading whitespace still be detected by its brace.
        val trimmed = text.trim()
        if (trimmed.startsWith("{")) {
            // Treat as JSON
            return jsonElementToMap(Json.parseToJsonElement(trimmed)) as Map<String, Any?>
        }

        // Treat as YAML
        val settings = LoadSettings.builder().build()
        val load = Load(settings)
        // A YAML root that is not a mapping fails this cast with an exception.
        return load.loadFromString(trimmed) as Map<String, Any?>
    }

    private fun jsonElementToMap(element: JsonElement): Any? {
        // Booleans are tried before numbers, so a primitive whose text is true becomes a Boolean,
        // a numeric one such as 1 becomes the Double 1.0, and everything else, including JSON
        // null, becomes its text.
        return when (element) {
            is JsonObject -> element.mapValues { jsonElementToMap(it.value) }
            is JsonArray -> element.map { jsonElementToMap(it) }
            is JsonPrimitive -> element.booleanOrNull ?: element.doubleOrNull ?: element.content
        }
    }

    /**
     * Evaluates an assertion key (dot-path) and expression (e.g. "== true", ">= 60", "in [pass, warn]").
     */
    fun evaluateAssertion(path: String, expr: String, data: JsonElement): StepAssertion {
        // Empty segments are dropped, so "a..b" acts like "a.b", and an empty path resolves to the
        // root itself.
        val keys = path.split('.').filter { it.isNotEmpty() }
        val resolvedValues = resolvePath(data, keys)

        // Parse comparison operator from the expression string
        var cleanExpr = expr.trim()
        // Text with no recognised prefix is compared for equality as a whole; for example, "pass"
        // means "== pass".
        var op = "=="
        when {
            cleanExpr == "exists" -> { op = "exists"; cleanExpr = "" }
            // Two-character operators are tested before "<" and ">"; otherwise "<= 60" would parse
            // as "<" with expected "= 60".
            cleanExpr.startsWith("<=") -> { op = "<="; cleanExpr = cleanExpr.substring(2).trim() }
            cleanExpr.startsWith(">=") -> { op = ">="; cleanExpr = cleanExpr.substring(2).trim() }
            cleanExpr.startsWith("==") -> { op = "=="; cleanExpr = cleanExpr.substring(2).trim() }
            cleanExpr.startsWith("!=") -> { op = "!="; cleanExpr = cleanExpr.substring(2).trim() }
            cleanExpr.startsWith("<")  -> { op = "<"; cleanExpr = cleanExpr.substring(1).trim() }
            cleanExpr.startsWith(">")  -> { op = ">"; cleanExpr = cleanExpr.substring(1).trim() }
            // "in" needs a following space, so "inside" stays an equality check.
            cleanExpr.startsWith("in ") -> { op = "in"; cleanExpr = cleanExpr.substring(3).trim() }
        }

        // When nothing matched, only "!=" passes, and even "exists" fails; the actual value is
        // reported as "null".
        if (resolvedValues.isEmpty()) {
            return StepAssertion(path, expr, op == "!=", "null", cleanExpr)
        }

        var allPassed = true
        // Every matched value must pass, so "< 60" over avg_ms values 40 and 70 fails at 70.
        for (v in resolvedValues) {
            if (!checkSingle(op, cleanExpr, v)) {
                allPassed = false
                break
            }
        }

        // The actual field lists all matched values, even after an early failure.
        return StepAssertion(
            path = path,
            expr = expr,
            ok = allPassed,
            actual = resolvedValues.joinToString(", ") { (it as? JsonPrimitive)?.content ?: it.toString() },
            expected = cleanExpr
        )
    }

    private fun checkSingle(op: String, expected: String, actual: JsonElement): Boolean {
        // Reaching here means at least one node resolved, which is all "exists" needs.
        if (op == "exists") return true
        // An object or array compares as its JSON text and never as a number.
        val actualStr = (actual as? JsonPrimitive)?.content ?: actual.toString()
        // This also parses quoted text, so a JSON string "12" compares numerically as 12.0.
        val actualNum = (actual as? JsonPrimitive)?.doubleOrNull
        val expectedNum = expected.toDoubleOrNull()

        return when (op) {
            "<" -> actualNum != null && expectedNum != null && actualNum < expectedNum
            ">" -> actualNum != null && expectedNum != null && actualNum > expectedNum
            "<=" -> actualNum != null && expectedNum != null && actualNum <= expectedNum
            ">=" -> actualNum != null && expectedNum != null && actualNum >= expectedNum
            "==" -> {
                // Numeric when both sides parse, so "== 0" passes for 0.0; true against "true"
                // falls through to the text comparison.
                if (actualNum != null && expectedNum != null) {
                    actualNum == expectedNum
                } else {
                    // Fall back to case-insensitive text comparison
                    actualStr.equals(expected, ignoreCase = true)
                }
            }
            "!=" -> {
                if (actualNum != null && expectedNum != null) {
                    actualNum != expectedNum
                } else {
                    !actualStr.equals(expected, ignoreCase = true)
                }
            }
            "in" -> {
                // Expected string format: "[pass, warn]"
                val target = expected.removePrefix("[").removeSuffix("]")
                // "[pass, warn]" yields pass and warn, with surrounding quotes removed.
                val items = target.split(',').map { it.trim().removeSurrounding("\"").removeSurrounding("'") }
                // split never returns an empty list, so "in []" yields one empty item, which
                // matches only empty text.
                if (items.isEmpty()) return false
                items.any { it.equals(actualStr, ignoreCase = true) }
            }
            else -> false
        }
    }

    /**
     * Resolves dot-path keys, supporting wildcards like `key[*]` for JsonArrays.
     */
    private fun resolvePath(element: JsonElement, tokens: List<String>): List<JsonElement> {
        // Starts from the root, and each token replaces every node with its matching children.
        var nodes = listOf(element)
        for (token in tokens) {
            val nextNodes = mutableListOf<JsonElement>()
            for (node in nodes) {
                if (token.endsWith("[*]")) {
                    // Match array element path e.g. "targets[*]"
                    val baseKey = token.removeSuffix("[*]")
                    // A bare "[*]" expands the current node when that node is itself an array.
                    val targetNode = if (baseKey.isNotEmpty()) (node as? JsonObject)?.get(baseKey) else node
                    if (targetNode is JsonArray) {
                        nextNodes.addAll(targetNode)
                    }
                } else {
                    // Non-object nodes and missing keys are dropped silently, which shrinks the
                    // result.
                    if (node is JsonObject) {
                        val child = node[token]
                        if (child != null) {
                            nextNodes.add(child)
                        }
                    }
                }
            }
            nodes = nextNodes
        }
        return nodes
    }
}
