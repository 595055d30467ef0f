/*
 * Checks UploadReducer's transitions on UploadState: start begins sending a picked file, progress
 * records sent bytes as a fraction, and finished settles the phase and message. The picked fixture
 * already holds a DONE phase, a message and full progress, so each test shows what start resets.
 */
package com.dalvitro.evorag.search

import com.dalvitro.evorag.text.UiText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class UploadReducerTest {
    private val picked = UploadState(pickedName = "notes.txt", message = UiText.Raw("old"), progress = 1f, phase = UploadPhase.DONE)

    @Test
    fun startNeedsAPickedFileAndNoUploadRunning() {
        assertEquals(UploadState(UploadPhase.UPLOADING, "notes.txt", null, 0f), UploadReducer.start(picked))
        val none = UploadState()
        assertSame(none, UploadReducer.start(none))
        val running = UploadReducer.start(picked)
        assertSame(running, UploadReducer.start(running))
    }

    @Test
    fun progressOnlyMovesForwardWhileUploading() {
        var s = UploadReducer.start(picked)
        // 40 of 100 gives 0.4. A lower count, a zero total or a phase other than UPLOADING returns
        // the same instance, and 5 of 4 is capped at 1.
        s = UploadReducer.progress(s, 40, 100)
        assertEquals(0.4f, s.progress)
        assertSame(s, UploadReducer.progress(s, 30, 100)) // backwards
        assertSame(s, UploadReducer.progress(s, 5, 0)) // no total
        assertEquals(1f, UploadReducer.progress(s, 5, 4).progress) // clamped
        val idle = picked.copy(phase = UploadPhase.FAILED, progress = 0f)
        assertSame(idle, UploadReducer.progress(idle, 50, 100))
    }

    @Test
    fun finishedKeepsFullProgressOnlyWhenDone() {
        val running = UploadReducer.progress(UploadReducer.start(picked), 50, 100)
        val ok = UiText.Raw("ok")
        assertEquals(UploadState(UploadPhase.DONE, "notes.txt", ok, 1f), UploadReducer.finished(running, UploadPhase.DONE, ok))
        assertEquals(UploadState(UploadPhase.FAILED, "notes.txt", ok, 0f), UploadReducer.finished(running, UploadPhase.FAILED, ok))
    }
}
