/*
 * Tests Version's strict parsing of "major.minor.patch" with an optional "-dev.N" suffix, its
 * reading of a version file, and its ordering. Parsing returns null for anything outside the
 * format. Sorting compares numbers, not text.
 */
package com.dalvitro.evorag.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {
    /**
     * Fails with the text that did not parse, rather than passing null on to the assertions.
     */
    private fun v(text: String) = Version.parse(text) ?: error("unparsed $text")

    @Test
    fun parsesOnlyStrictVersions() {
        // The fourth field is the dev number, and null marks a plain release.
        assertEquals(Version(1, 20, 3, null), Version.parse("1.20.3"))
        assertEquals(Version(0, 4, 0, 12), Version.parse("0.4.0-dev.12"))
        assertEquals("1.0.0-dev.413", v("1.0.0-dev.413").toString())
        // Nine digits is the most a part takes; "1000000000.0.0" in the list below is rejected.
        assertEquals(999_999_999, v("999999999.0.0").major)
        for (bad in listOf("v1.0.0", "1.0", "1.0.0.0", "01.0.0", "1.0.0-dev", "1.0.0-dev.01", "1.0.0-rc.1",
                "1.0.0 ", "1000000000.0.0", "", "a.b.c")) {
            assertNull(bad, Version.parse(bad))
        }
    }

    @Test
    fun versionFileReadsTheFirstLineBounded() {
        // Only the first line counts, trimmed of spaces and "\r".
        assertEquals(v("1.2.3"), Version.parseFile("  1.2.3 \nignored\n"))
        assertEquals(v("1.2.3-dev.4"), Version.parseFile("1.2.3-dev.4\r\n"))
        assertNull(Version.parseFile(""))
        // An empty first line gives null; later lines are not searched.
        assertNull(Version.parseFile("\n1.2.3"))
        // 6 + 59 = 65 characters, so the whole text is over the bound and gives null even though
        // its first line is valid.
        assertNull("over 64 characters", Version.parseFile("1.2.3\n" + " ".repeat(59)))
    }

    @Test
    fun ordersCoreThenDevStage() {
        // Dev builds sort before their own release (0.4.0-dev.10 < 0.4.0), and numbers compare as
        // numbers (dev.10 > dev.1, 0.10.0 > 0.9.0).
        val ordered = listOf("0.4.0-dev.0", "0.4.0-dev.1", "0.4.0-dev.10", "0.4.0", "0.4.1-dev.1", "0.9.0", "0.10.0", "1.0.0")
        assertEquals(ordered, ordered.reversed().map(::v).sorted().map(Version::toString))
        assertEquals(0, v("2.0.0-dev.3").compareTo(v("2.0.0-dev.3")))
        assertTrue(v("2.0.0") > v("2.0.0-dev.999"))
    }
}
