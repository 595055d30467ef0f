/*
 * Moves the upload form through its phases: start only when canUpload allows, progress only while
 * UPLOADING, then finished sets the final phase and message, with progress 1 for DONE and 0
 * otherwise.
 */
package com.dalvitro.evorag.search

import com.dalvitro.evorag.text.UiText

/** Die Zustandsübergänge der Upload-Maske. */
object UploadReducer {

    fun start(state: UploadState): UploadState =
        if (state.canUpload) state.copy(phase = UploadPhase.UPLOADING, message = null, progress = 0f)
        else state

    /** Fortschritt zählt nur während einer Übertragung und nur vorwärts. */
    fun progress(state: UploadState, sent: Long, total: Long): UploadState =
        if (state.phase != UploadPhase.UPLOADING || total <= 0) state
        else {
            // For example, 3 of 4 bytes gives 0.75; a sent count above total is clamped to 1.
            val fraction = (sent.toFloat() / total).coerceIn(0f, 1f)
            // A fraction that does not grow is dropped, so a repeated or late callback cannot move
            // the bar backwards.
            if (fraction <= state.progress) state else state.copy(progress = fraction)
        }

    fun finished(state: UploadState, phase: UploadPhase, message: UiText): UploadState =
        state.copy(phase = phase, message = message, progress = if (phase == UploadPhase.DONE) 1f else 0f)
}
