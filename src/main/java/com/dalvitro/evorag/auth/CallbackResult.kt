package com.dalvitro.evorag.auth

sealed interface CallbackResult {
    /** toString never carries bearer material. */
    class Success(val tokens: OidcTokens, val profile: AuthProfile) : CallbackResult {
        override fun toString() = "CallbackResult.Success(redacted)"
    }
    data class Failure(val reason: CallbackFailure) : CallbackResult // closed reason — no IdP copy
}
