package com.dalvitro.evorag.auth

/**
 * Result of a token call. [Success.toString] redacts token material.
 */
sealed interface TokenResult {
    /**
     * Plain class, so equality is identity and toString stays redacted.
     */
    class Success(val tokens: OidcTokens) : TokenResult {
        override fun toString() = "TokenResult.Success(redacted)"
    }
    data class Failure(val reason: TokenFailure) : TokenResult
}
