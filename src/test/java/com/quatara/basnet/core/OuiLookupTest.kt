/*
 * Checks OuiLookup.vendor on a known prefix (in lower case), an unknown prefix, a prefix reported
 * as randomized, and an address too short to hold a full prefix. The unknown and the short address
 * both yield "".
 */
package com.quatara.basnet.core

import com.quatara.basnet.core.oui.OuiLookup
import org.junit.Assert.assertEquals
import org.junit.Test

class OuiLookupTest {
    @Test
    fun vendorLookup() {
        assertEquals("Apple, Inc.", OuiLookup.vendor("f0:18:98:12:34:56"))
        assertEquals("", OuiLookup.vendor("00:11:22:33:44:55"))
        assertEquals("Private (randomized MAC)", OuiLookup.vendor("DA:A1:19:00:00:01"))
        assertEquals("", OuiLookup.vendor("F0:18"))
    }
}
