/*
 * Checks the reducer behind the report form. Each function takes a ReportState and returns the
 * next one: typing derives the title from the body, attachments are capped at three with a notice,
 * and edits are frozen while sending or after success. assertSame shows that an ignored action
 * returns the very same instance.
 */
package com.dalvitro.evorag.report

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportReducerTest {
    private fun ready(name: String) = AttachOutcome.Ready(ReportImage(name, "image/png", "iVBORw=="))
    /**
     * One opened form with key "key-1" serves as the starting state for every case.
     */
    private val open = ReportReducer.open("key-1")

    @Test
    fun typingSetsTheBodyAndTheTitleDerivedFromIt() {
        val typed = ReportReducer.form(open, "  \nFirst line  \nsecond")
        // The title is the first non-blank line trimmed, while the body is kept exactly as typed,
        // blank lines and spaces included.
        assertEquals(listOf("First line", "  \nFirst line  \nsecond"), listOf(typed.title, typed.body))
        assertTrue(typed.canSend)
        // A body with only blank lines cannot be sent.
        assertFalse(ReportReducer.form(open, " \n ").canSend)
        // A body over BODY_MAX is cut to BODY_MAX characters.
        assertEquals(ReportClient.BODY_MAX, ReportReducer.body(open, "b".repeat(ReportClient.BODY_MAX + 5)).body.length)
        assertEquals(ReportKind.IMPROVEMENT, ReportReducer.kind(open, ReportKind.IMPROVEMENT).kind)
    }

    @Test
    fun attachingKeepsThreeImagesAndTheLastNotice() {
        // A rejected outcome adds no image, but its notice is kept while the ready images around
        // it are added.
        val two = ReportReducer.attach(open, listOf(ready("a"), AttachOutcome.Rejected(AttachNotice.INVALID_TYPE), ready("b")))
        assertEquals(listOf("a", "b"), two.images.map { it.name })
        assertEquals(AttachNotice.INVALID_TYPE, two.notice)
        // With two images already, only "c" fits; "d" is dropped and the notice becomes TOO_MANY.
        val full = ReportReducer.attach(two, listOf(ready("c"), ready("d")))
        assertEquals(listOf("a", "b", "c"), full.images.map { it.name })
        assertEquals(AttachNotice.TOO_MANY, full.notice)
        assertFalse(full.canAttach)
        // Removing index 1 drops "b" and clears the notice.
        val removed = ReportReducer.removeImage(full, 1)
        assertEquals(listOf("a", "c", null), removed.images.map { it.name } + removed.notice)
        // An index past the end returns the state unchanged.
        assertSame(full, ReportReducer.removeImage(full, 3))
    }

    @Test
    fun sendingFreezesTheFormAndTheResultEndsIt() {
        // Starting with an empty body does nothing.
        assertSame(open, ReportReducer.start(open))
        val sending = ReportReducer.start(ReportReducer.form(open, "Crash"))
        assertEquals(ReportPhase.SENDING, sending.phase)
        for (edit in listOf<(ReportState) -> ReportState>(
            { ReportReducer.form(it, "other") }, { ReportReducer.kind(it, ReportKind.IMPROVEMENT) },
            { ReportReducer.attach(it, listOf(ready("a"))) }, { ReportReducer.start(it) },
        )) assertSame(sending, edit(sending))

        // A failure keeps the form sendable and shows the result; the next edit clears that
        // result.
        val failed = ReportReducer.finished(sending, ReportResult.RATE_LIMITED)
        assertEquals(listOf(ReportPhase.FAILED, ReportResult.RATE_LIMITED, true), listOf(failed.phase, failed.result, failed.canSend))
        assertNull(ReportReducer.form(failed, "Crash again").result)

        // After SENT the form cannot send again, and later attaches or results are ignored.
        val sent = ReportReducer.finished(sending, ReportResult.SENT)
        assertEquals(listOf(ReportPhase.SENT, false), listOf(sent.phase, sent.canSend))
        assertSame(sent, ReportReducer.attach(sent, listOf(ready("a"))))
        assertSame(sent, ReportReducer.finished(sent, ReportResult.UNAVAILABLE))
    }
}
