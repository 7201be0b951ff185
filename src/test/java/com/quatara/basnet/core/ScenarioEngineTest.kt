/*
 * Checks ScenarioEngine parsing and assertion evaluation against one small JSON document. A path
 * picks values from that document, with [*] taking each element of an array. The expression is an
 * operator followed by an operand; a bare value means equality, and "exists" tests presence. The
 * helper ok keeps only whether an assertion held, while the tests that call evaluateAssertion
 * directly also check the actual text it reports.
 */
package com.quatara.basnet.core

import com.quatara.basnet.core.scenario.ScenarioEngine
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScenarioEngineTest {
    private val data = Json.parseToJsonElement(
        """{"connected":true,"signal_dbm":-60.5,"summary":"warn","targets":[{"avg_ms":4.0},{"avg_ms":70.0}]}""",
    )

    private fun ok(path: String, expr: String) = ScenarioEngine.evaluateAssertion(path, expr, data).ok

    @Test
    fun parsesTheDefaultYamlAndJson() {
        val yaml = ScenarioEngine.parseScenario(ScenarioEngine.DEFAULT_SCENARIO_YAML)
        assertEquals("Office AP acceptance", yaml["name"])
        val steps = yaml["steps"] as List<*>
        assertEquals(3, steps.size)
        assertEquals(">= -75", ((steps[0] as Map<*, *>)["assert"] as Map<*, *>)["signal_dbm"])
        val json = ScenarioEngine.parseScenario("""{"name":"J","repeat":2,"steps":[{"name":"s","action":"diag"}]}""")
        // Numbers from JSON come back as Double, so a repeat of 2 is read as 2.0.
        assertEquals(2.0, json["repeat"])
        assertEquals("diag", ((json["steps"] as List<*>)[0] as Map<*, *>)["action"])
    }

    @Test
    fun operators() {
        // The document gives signal_dbm as -60.5 and summary as "warn". For example, "> -60" fails
        // because -60.5 is below -60, and "<= -60.5" holds because the two are equal.
        assertTrue(ok("connected", "== true"))
        assertTrue(ok("signal_dbm", ">= -75"))
        assertFalse(ok("signal_dbm", "> -60"))
        assertTrue(ok("signal_dbm", "<= -60.5"))
        assertTrue(ok("signal_dbm", "< 0"))
        assertTrue(ok("summary", "!= pass"))
        assertTrue(ok("summary", "in [pass, warn]"))
        // "warn" is not in the list, which holds only the quoted item "pass".
        assertFalse(ok("summary", "in ['pass']"))
        assertTrue(ok("summary", "exists"))
        assertTrue(ok("signal_dbm", "-60.5"))
    }

    @Test
    fun wildcardPathsAndMissingPaths() {
        // With a wildcard, every matched value must meet the expression: 70.0 is not below 60, so
        // the assertion fails. actual lists all matched values, joined by ", ".
        val all = ScenarioEngine.evaluateAssertion("targets[*].avg_ms", "< 60", data)
        assertFalse(all.ok)
        assertEquals("4.0, 70.0", all.actual)
        assertTrue(ok("targets[*].avg_ms", "< 100"))
        val missing = ScenarioEngine.evaluateAssertion("nope.deeper", "exists", data)
        assertFalse(missing.ok)
        assertEquals("null", missing.actual)
        // A missing path is reported as "null". "!= 1" still holds for it, while "exists" fails.
        assertTrue(ok("nope", "!= 1"))
    }

    @Test
    fun pathsEndingOnObjectsOrWildcardsOnPlainValues() {
        val nested = ScenarioEngine.evaluateAssertion("targets", "exists", data)
        assertTrue(nested.ok)
        // A path that ends on an array or object reports it as compact JSON text.
        assertEquals("""[{"avg_ms":4.0},{"avg_ms":70.0}]""", nested.actual)
        // Here the wildcard matches objects, which never equal 4. On the plain string summary it
        // matches nothing, so even "exists" fails.
        assertFalse(ok("targets[*]", "== 4"))
        assertFalse(ok("summary.items[*]", "exists"))
    }
}
