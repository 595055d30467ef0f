/*
 * Maps a FailureKind to the copy the library screen shows: a title and description for a failed
 * list load, or one message for a failed delete. In both, only NETWORK and FORBIDDEN get dedicated
 * strings, and every other kind falls back to generic text.
 */
package com.dalvitro.evorag.library

import com.dalvitro.evorag.R
import com.dalvitro.evorag.search.FailureCopy
import com.dalvitro.evorag.search.FailureKind
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text

/**
 * Error copy for the library screen. [FailureKind.UNAUTHORIZED] / [FailureKind.NOT_CONFIGURED]
 * are not mapped to library-specific strings; their description comes from [FailureCopy].
 */
object LibraryCopy {
    /**
     * For kinds without a library string, the title is the shared error title and the description
     * comes from FailureCopy, so wording changes there show up here too.
     */
    fun error(kind: FailureKind): StateCopy = when (kind) {
        FailureKind.NETWORK -> StateCopy(
            title = text(R.string.common_state_offline_title),
            description = text(R.string.common_state_offline_description),
        )
        FailureKind.FORBIDDEN -> StateCopy(
            title = text(R.string.common_state_forbidden_title),
            description = text(R.string.common_state_forbidden_description),
        )
        FailureKind.UNAUTHORIZED, FailureKind.NOT_CONFIGURED -> StateCopy(
            title = text(R.string.common_state_error_title),
            description = FailureCopy.of(kind),
        )
        else -> StateCopy(
            title = text(R.string.common_state_error_title),
            description = FailureCopy.of(kind),
        )
    }

    /** The message for a failed delete. */
    fun deleteFailure(kind: FailureKind): UiText = when (kind) {
        // Any kind not matched here, for example UNAUTHORIZED, gets the generic delete-failed
        // message.
        FailureKind.NETWORK -> text(R.string.rag_library_delete_network)
        FailureKind.FORBIDDEN -> text(R.string.rag_library_delete_forbidden)
        else -> text(R.string.rag_library_delete_failed)
    }
}
