/*
 * Resolves a MAC address string to a vendor label by reducing it to bare uppercase hex, checking
 * flag bits in the first octet, and then looking up its first six hex digits in a fixed in-memory
 * map. normalizeMac is the shared first step: both bit checks and vendor call it, so colon, dash,
 * dot or unseparated input all behave the same. vendor asks isLocallyAdministered before
 * consulting the table and returns an empty string for short or unlisted input. The object keeps
 * no mutable state, so calls need no particular order.
 */
package com.quatara.basnet.core.oui

import kotlin.text.Regex

/**
 * Built-in MAC OUI (Organizationally Unique Identifier, first 3 bytes) lookup.
 *
 * This table covers a limited set of common vendors.
 *
 * Randomized MACs (locally administered bit set) are reported as private
 * instead of being looked up.
 */
object OuiLookup {

    /**
     * Keys must be exactly six uppercase hex digits with no separators, because vendor builds its
     * lookup key from normalizeMac output. A lowercase key or one containing colons would never
     * match. Values are returned verbatim as the display label, and one vendor can appear under
     * many keys because each prefix is a separate entry.
     */
    private val BUILTIN_OUI: Map<String, String> = mapOf(
        // Apple
        "0017F2" to "Apple, Inc.", "0019E3" to "Apple, Inc.", "001B63" to "Apple, Inc.",
        "001C42" to "Apple, Inc.", "001D4F" to "Apple, Inc.", "001E52" to "Apple, Inc.",
        "001F5B" to "Apple, Inc.", "001FF3" to "Apple, Inc.", "0021E9" to "Apple, Inc.",
        "002241" to "Apple, Inc.", "002312" to "Apple, Inc.", "002332" to "Apple, Inc.",
        "00236C" to "Apple, Inc.", "002436" to "Apple, Inc.", "002500" to "Apple, Inc.",
        "00254B" to "Apple, Inc.", "002608" to "Apple, Inc.", "00264A" to "Apple, Inc.",
        "0026B0" to "Apple, Inc.", "0026BB" to "Apple, Inc.", "F01898" to "Apple, Inc.",
        "F45C89" to "Apple, Inc.", "ACBC32" to "Apple, Inc.", "DC2B61" to "Apple, Inc.",
        // Samsung
        "001247" to "Samsung Electronics", "001599" to "Samsung Electronics",
        "00166B" to "Samsung Electronics", "0017D5" to "Samsung Electronics",
        "0018AF" to "Samsung Electronics", "0019C1" to "Samsung Electronics",
        "5001D9" to "Samsung Electronics", "549B12" to "Samsung Electronics",
        "641C67" to "Samsung Electronics", "90F1AA" to "Samsung Electronics",
        "B407F9" to "Samsung Electronics", "CC07AB" to "Samsung Electronics",
        // Google
        "001A11" to "Google LLC", "3C5AB4" to "Google LLC", "546009" to "Google LLC",
        "D86C63" to "Google LLC", "F4F5D8" to "Google LLC", "F88FCA" to "Google LLC",
        "F80F41" to "Google LLC", "20DFB9" to "Google LLC",
        // Ubiquiti
        "002722" to "Ubiquiti Networks", "0418D6" to "Ubiquiti Networks",
        "24A43C" to "Ubiquiti Networks", "68D79A" to "Ubiquiti Networks",
        "7483C2" to "Ubiquiti Networks", "788A20" to "Ubiquiti Networks",
        "802AA8" to "Ubiquiti Networks", "B4FBE4" to "Ubiquiti Networks",
        "DC9FDB" to "Ubiquiti Networks", "E063DA" to "Ubiquiti Networks",
        "F09FC2" to "Ubiquiti Networks", "245A4C" to "Ubiquiti Networks",
        // Intel NICs
        "0002B3" to "Intel Corporation", "000347" to "Intel Corporation",
        "000423" to "Intel Corporation", "0007E9" to "Intel Corporation",
        "000E0C" to "Intel Corporation", "001302" to "Intel Corporation",
        "286B35" to "Intel Corporation", "3413E8" to "Intel Corporation",
        "4851B7" to "Intel Corporation", "8086F2" to "Intel Corporation",
        "8C1645" to "Intel Corporation", "A44CC8" to "Intel Corporation",
        // Cisco
        "00000C" to "Cisco Systems", "000142" to "Cisco Systems", "000143" to "Cisco Systems",
        "000196" to "Cisco Systems", "000197" to "Cisco Systems", "0001C7" to "Cisco Systems",
        // TP-Link / Netgear / ASUS
        "001D0F" to "TP-Link Corporation", "14CC20" to "TP-Link Corporation",
        "50C7BF" to "TP-Link Corporation", "6032B1" to "TP-Link Corporation",
        "704F57" to "TP-Link Corporation", "984827" to "TP-Link Corporation",
        "AC84C6" to "TP-Link Corporation", "C025E9" to "TP-Link Corporation",
        "E848B8" to "TP-Link Corporation",
        "00095B" to "Netgear", "000FB5" to "Netgear", "00146C" to "Netgear",
        "00184D" to "Netgear", "001E2A" to "Netgear", "001F33" to "Netgear",
        "204E7F" to "Netgear", "28C68E" to "Netgear",
        "000C6E" to "ASUSTek Computer", "00112F" to "ASUSTek Computer",
        "0011D8" to "ASUSTek Computer", "0013D4" to "ASUSTek Computer",
        "0015F2" to "ASUSTek Computer", "107B44" to "ASUSTek Computer",
        "1C872C" to "ASUSTek Computer", "2C56DC" to "ASUSTek Computer",
        "38D547" to "ASUSTek Computer",
        // Espressif
        "18FE34" to "Espressif Inc.", "240AC4" to "Espressif Inc.", "246F28" to "Espressif Inc.",
        "24B2DE" to "Espressif Inc.", "30AEA4" to "Espressif Inc.", "3C71BF" to "Espressif Inc.",
        "409151" to "Espressif Inc.", "483FDA" to "Espressif Inc.", "5C0272" to "Espressif Inc.",
        "600194" to "Espressif Inc.", "84F3EB" to "Espressif Inc.", "8C4B14" to "Espressif Inc.",
        "A4CF12" to "Espressif Inc.", "A47B9D" to "Espressif Inc.", "B4E62D" to "Espressif Inc.",
        "C44F33" to "Espressif Inc.", "CC50E3" to "Espressif Inc.", "D8A01D" to "Espressif Inc.",
        // Raspberry Pi
        "B827EB" to "Raspberry Pi Foundation", "DCA632" to "Raspberry Pi Trading",
        "E45F01" to "Raspberry Pi Trading", "28CDC1" to "Raspberry Pi Trading",
        // Amazon
        "00FC8B" to "Amazon Technologies", "0C47C9" to "Amazon Technologies",
        "18742E" to "Amazon Technologies", "34D270" to "Amazon Technologies",
        "38F73D" to "Amazon Technologies", "40B4CD" to "Amazon Technologies",
        "44650D" to "Amazon Technologies", "50DC56" to "Amazon Technologies",
        "6837E9" to "Amazon Technologies",
        // Sonos / Roku
        "000E58" to "Sonos, Inc.", "48A6B8" to "Sonos, Inc.", "5C313E" to "Sonos, Inc.",
        "7828CA" to "Sonos, Inc.", "949F3E" to "Sonos, Inc.", "B8E937" to "Sonos, Inc.",
        "000D4B" to "Roku, Inc.", "20F543" to "Roku, Inc.", "AC3A7A" to "Roku, Inc.",
        "B0A737" to "Roku, Inc.", "CC6D10" to "Roku, Inc.", "D83134" to "Roku, Inc.",
        // Sony / LG / Dell / HP / Lenovo
        "00014A" to "Sony Corporation", "00041F" to "Sony Corporation", "001315" to "Sony Corporation",
        "0005C9" to "LG Electronics", "000DE0" to "LG Electronics", "00141C" to "LG Electronics",
        "00065B" to "Dell Inc.", "000874" to "Dell Inc.", "000BDB" to "Dell Inc.", "001143" to "Dell Inc.",
        "0001E6" to "Hewlett Packard", "0002A5" to "Hewlett Packard", "000802" to "Hewlett Packard",
        "000255" to "Lenovo", "0012FE" to "Lenovo", "207693" to "Lenovo",
        // Misc
        "0000F0" to "Samsung Electronics",
        "00E04C" to "Realtek Semiconductor",
        "525400" to "QEMU Virtual NIC",
    )

    /**
     * Uppercasing runs before the filter so that lowercase hex digits survive it. Every other
     * character is dropped, including separators and any non-hex letter. For example,
     * "aa:bb-cc.dd" becomes "AABBCCDD", and empty or all-separator input yields "".
     */
    fun normalizeMac(mac: String): String = mac.uppercase().replace(Regex("[^0-9A-F]"), "")

    /** True if the locally administered bit is set (bit 1 of the first octet). */
    fun isLocallyAdministered(mac: String): Boolean {
        val n = normalizeMac(mac)
        // At least two hex digits are needed to form the first octet, so empty or one-digit input
        // is reported as not locally administered.
        if (n.length < 2) return false
        // The first two normalized digits are parsed in base 16, so "DA" gives 218 (binary
        // 11011010).
        val firstOctet = n.substring(0, 2).toIntOrNull(16) ?: return false
        // Masking with 0x02 keeps only bit 1. For 0xDA the result is 2, so the address counts as
        // locally administered, while 0x00 gives 0.
        return (firstOctet and 0x02) != 0
    }

    /** True if multicast bit set (bit 0 of the first octet). */
    fun isMulticast(mac: String): Boolean {
        val n = normalizeMac(mac)
        // The length guard and the parsing mirror isLocallyAdministered; only the mask differs.
        if (n.length < 2) return false
        val firstOctet = n.substring(0, 2).toIntOrNull(16) ?: return false
        // Masking with 0x01 keeps bit 0. For "33" (0x33, binary 00110011) the result is 1, so the
        // address counts as multicast. vendor does not call this check.
        return (firstOctet and 0x01) != 0
    }

    fun vendor(mac: String): String {
        val n = normalizeMac(mac)
        // The length check runs before the private check, so a prefix shorter than six digits
        // returns "" even when its locally administered bit is set.
        if (n.length < 6) return ""
        // The raw string is passed here and normalized again, which gives the same digits as n.
        // Because this check comes before the table, a locally administered address never reaches
        // the map, even if its prefix matches a key.
        if (isLocallyAdministered(mac)) return "Private (randomized MAC)"
        // The key is the first six normalized digits, so "aa-bb-cc-dd-ee-ff" gives "AABBCC".
        val prefix = n.substring(0, 6)
        // An unlisted prefix yields "" through orEmpty. Callers therefore see the same empty
        // result for unknown vendors as for input that is too short.
        return BUILTIN_OUI[prefix].orEmpty()
    }
}
