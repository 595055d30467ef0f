package com.dalvitro.evorag.search

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text

/**
 * Die Zeilen der Upload-Maske.
 *
 * Neu indexiert und bereits vorhanden werden mit verschiedenen Texten gemeldet.
 */
object UploadCopy {

    /**
     * When indexed is false, the file was already present, so it gets the duplicate text instead
     * of the done text.
     */
    fun of(result: ApiResult<UploadOutcome>): UiText = when (result) {
        is ApiResult.Ok -> text(
            if (result.value.indexed) R.string.rag_upload_done else R.string.rag_upload_duplicate,
        )
        // Eine Meldung des Servers geht vor; sonst ein Text je Fehlerart.
        is ApiResult.Failure -> result.message?.let { UiText.Raw(it) } ?: fallback(result.kind)
    }

    /** Lokal erkannte Überschreitung der Upload-Grenze. */
    val TOO_LARGE_LOCAL: UiText = text(R.string.rag_upload_too_large)

    val READ_FAILED: UiText = text(R.string.rag_upload_read_failed)

    /** Datei ohne Inhalt. */
    val EMPTY_FILE: UiText = text(R.string.rag_upload_empty_file)

    /** Eigene Texte für FORBIDDEN und BAD_REQUEST, sonst die allgemeinen Fehlertexte. */
    private fun fallback(kind: FailureKind): UiText = when (kind) {
        // Only FORBIDDEN and BAD_REQUEST get upload-specific wording; every other kind shares the
        // general failure texts.
        FailureKind.FORBIDDEN -> text(R.string.rag_upload_failure_forbidden)
        FailureKind.BAD_REQUEST -> text(R.string.rag_upload_failure_bad_request)
        else -> FailureCopy.of(kind)
    }
}
