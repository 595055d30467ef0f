package com.dalvitro.evorag.auth

/**
 * Tokens returned by the token endpoint. These are the most sensitive values in the flow:
 * never logged, and [toString] is redacted. Expiry is captured as an absolute epoch-second
 * so [isExpiring] is a pure comparison against an injectable clock.
 */
class OidcTokens(
    val accessToken: String,
    val refreshToken: String?,
    /** Absolute expiry (epoch seconds); null when the provider omitted `expires_in`. */
    val expiresAtEpochSeconds: Long?,
    /**
     * The provider-issued `id_token`, used as the `id_token_hint` on RP-initiated
     * logout. Null when a grant response omitted it.
     */
    val idToken: String? = null,
) {
    /**
     * Expiring when within [skewSeconds] of now (refresh before we present a token the
     * server will reject). An unknown expiry is never treated as expiring.
     */
    fun isExpiring(nowEpochSeconds: Long, skewSeconds: Long = 60): Boolean {
        val expiry = expiresAtEpochSeconds ?: return false
        return expiry - skewSeconds <= nowEpochSeconds
    }

    // Never render token material.
    override fun toString(): String = "OidcTokens(redacted)"
}
