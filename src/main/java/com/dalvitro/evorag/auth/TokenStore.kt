package com.dalvitro.evorag.auth

/**
 * Storage holder for the OIDC tokens and the profile the user signed in with. It knows nothing
 * about network or parsing and works purely with [KeyValueStore].
 */
class TokenStore(private val store: KeyValueStore) {

    /** Returns the saved tokens, or null if there is no access token. */
    fun load(): OidcTokens? {
        // A blank stored access token counts as no session, so load() returns null rather than
        // tokens with an empty access token.
        val accessToken = store.get(ACCESS_TOKEN)?.takeIf { it.isNotBlank() } ?: return null
        return OidcTokens(
            accessToken = accessToken,
            refreshToken = store.get(REFRESH_TOKEN)?.takeIf { it.isNotBlank() },
            expiresAtEpochSeconds = store.get(EXPIRES_AT)?.toLongOrNull(),
            idToken = store.get(ID_TOKEN)?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Saves the session's tokens and profile. The refresh token and expiry are cleared first,
     * so a session without them does not keep stale values from the previous one; the ID token
     * is only overwritten when present.
     */
    fun save(tokens: OidcTokens, profile: AuthProfile) {
        // reset prior optional material first so a key absent from the new session isn't left stale
        store.remove(setOf(REFRESH_TOKEN, EXPIRES_AT))
        // The ID token is not in the removed set above, so a session saved without one keeps the
        // previous ID token.
        val entries = buildMap {
            put(ACCESS_TOKEN, tokens.accessToken)
            tokens.refreshToken?.let { put(REFRESH_TOKEN, it) }
            // Expiry is stored as decimal text. A value that no longer parses reads back as null,
            // which hasUsableToken treats as no expiry.
            tokens.expiresAtEpochSeconds?.let { put(EXPIRES_AT, it.toString()) }
            tokens.idToken?.let { put(ID_TOKEN, it) }
            put(PROFILE, profile.name)
        }
        store.put(entries)
    }

    /** Deletes tokens, profile and ID token. */
    fun clear() = store.remove(setOf(ACCESS_TOKEN, REFRESH_TOKEN, EXPIRES_AT, PROFILE, ID_TOKEN))

    /** The saved ID token, or null if none. */
    fun idToken(): String? = store.get(ID_TOKEN)?.takeIf { it.isNotBlank() }

    /** The profile the user signed in with, or null if not saved. */
    fun profile(): AuthProfile? =
        store.get(PROFILE)?.let { saved ->
            AuthProfile.entries.firstOrNull { it.name == saved }
        }

    /**
     * A blank value counts as missing, the same rule load() uses.
     */
    fun hasToken(): Boolean = store.get(ACCESS_TOKEN)?.isNotBlank() == true

    /**
     * The access token exists and its expiry (if recorded) is still in the future. When no
     * expiry was recorded the token is trusted as usable.
     */
    fun hasUsableToken(nowEpochSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
        if (!hasToken()) return false
        // A missing or unparseable expiry counts as usable. The check is strict: an expiry of 1000
        // at now = 1000 is already unusable.
        val expiresAt = store.get(EXPIRES_AT)?.toLongOrNull() ?: return true
        return expiresAt > nowEpochSeconds
    }

    // Never print secrets: only the fact of presence of the session.
    override fun toString(): String = "TokenStore(present=${hasToken()})"

    /**
     * These keys address persisted values. Renaming one leaves data saved under the old key
     * unread.
     */
    private companion object {
        const val ACCESS_TOKEN = "oidc.access_token"
        const val REFRESH_TOKEN = "oidc.refresh_token"
        const val EXPIRES_AT = "oidc.expires_at"
        const val PROFILE = "oidc.profile"
        const val ID_TOKEN = "oidc.id_token"
    }
}
