/*
 * Checks that a report title is the first non-blank line, trimmed with its case kept, cut to MAX
 * characters and trimmed again.
 */
package com.dalvitro.evorag.report

import org.junit.Assert.assertEquals
import org.junit.Test

class ReportTitleTest {
    @Test
    fun theTitleIsTheFirstNonBlankLineTrimmedAndCut() {
        assertEquals("Crash on upload", ReportTitle.derive("\n   \n  Crash on upload  \nDetails"))
        assertEquals("MiXeD case", ReportTitle.derive("MiXeD case"))
        assertEquals("", ReportTitle.derive(" \n\t\n"))
        assertEquals("a".repeat(ReportTitle.MAX), ReportTitle.derive("a".repeat(200)))
        // Cut at 80 characters, then trimmed again.
        assertEquals("a".repeat(79), ReportTitle.derive("a".repeat(79) + " b"))
    }
}
