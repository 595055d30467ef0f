/*
 * Turns a FailureKind into user-facing UiText by choosing one string resource id per kind and
 * passing it to text.
 */
package com.dalvitro.evorag.search

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text

/**
 * Maps a [FailureKind] to its user-visible message (rag_failure_* string resources).
 */
object FailureCopy {

    /**
     * The when is an expression over the enum with no else branch, so adding a FailureKind fails
     * compilation until it gets a resource here.
     */
    fun of(kind: FailureKind): UiText = text(
        when (kind) {
            FailureKind.UNAUTHORIZED -> R.string.rag_failure_unauthorized
            FailureKind.FORBIDDEN -> R.string.rag_failure_forbidden
            FailureKind.BAD_REQUEST -> R.string.rag_failure_bad_request
            FailureKind.RATE_LIMITED -> R.string.rag_failure_rate_limited
            FailureKind.SERVER -> R.string.rag_failure_server
            FailureKind.BAD_RESPONSE -> R.string.rag_failure_bad_response
            FailureKind.NETWORK -> R.string.rag_failure_network
            FailureKind.NOT_CONFIGURED -> R.string.rag_failure_not_configured
        },
    )
}
