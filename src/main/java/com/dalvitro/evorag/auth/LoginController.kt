package com.dalvitro.evorag.auth

import java.util.HashMap

/**
 * Ties login, completion and sign-out together behind one small API, so the app does not
 * learn about discovery, PKCE or exchange.
 *
 * - **Discovery is cached briefly.** Repeated attempts against the same issuer reuse the
 *   document for [DISCOVERY_TTL_MS] instead of looking it up each time.
 * - **Refresh is single-flight.** Concurrent callers are serialised, and a caller that finds
 *   the refresh token already replaced while it waited does not refresh again, so a rotated
 *   refresh token is not spent twice.
 */
class LoginController(
    private val targets: AuthTargets,
    private val tokens: TokenStore,
    private val clientFor: (OidcConfig) -> OidcClient,
    private val pending: PendingAuthStore = PendingAuthStore(),
    private val newPkce: () -> Pkce = { Pkce.generate() },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val clientId: String = RedirectSpec.CLIENT_ID,
) {
    private val discoveryCache = HashMap<String, CachedDiscovery>()
    private val callbacks = AuthCallbackHandler(pending, ::exchange)
    private val refreshLock = Any()

    private fun discover(client: OidcClient, issuer: String): DiscoveryResult {
        synchronized(discoveryCache) {
            discoveryCache[issuer]?.let { cached ->
                val age = nowMillis() - cached.atMillis
                // A negative age, from a clock set back, counts as stale just like an expired one.
                // With a TTL of 600000 ms, an entry 599999 ms old is reused and one 600000 ms old
                // is not.
                if (age in 0 until DISCOVERY_TTL_MS) {
                    return DiscoveryResult.Accepted(cached.discovery)
                }
            }
            // A stale entry is dropped before the lookup, so a failed lookup never leaves an
            // expired document to be served later.
            discoveryCache.remove(issuer)
        }
        // Network I/O stays outside the lock; only the brief cache writes are guarded.
        val result = client.discoverDetailed()
        // Only accepted documents are cached, so an unreachable or rejected issuer is asked again
        // on the next call. Two callers that miss together both fetch, and the later write wins.
        if (result is DiscoveryResult.Accepted) {
            synchronized(discoveryCache) {
                discoveryCache[issuer] = CachedDiscovery(result.discovery, nowMillis())
            }
        }
        return result
    }

    private fun configFor(target: AuthTarget): OidcConfig = OidcConfig(
        issuer = target.issuer,
        clientId = clientId,
        redirectUri = RedirectSpec.LOGIN_URI,
    )

    /** Start a login. Callers open [BeginResult.Ready.authorizeUrl] in a browser context. */
    fun begin(profile: AuthProfile): BeginResult {
        val target = targets.targetFor(profile)
            ?: return BeginResult.Failed(BeginFailure.INVALID_CONFIGURATION)
        // A blank client id is refused before any network work starts.
        if (clientId.isBlank()) return BeginResult.Failed(BeginFailure.INVALID_CONFIGURATION)
        val config = configFor(target)
        val client = clientFor(config)
        val discovery = when (val result = discover(client, config.issuer)) {
            is DiscoveryResult.Accepted -> result.discovery
            is DiscoveryResult.Unreachable -> return BeginResult.Failed(
                when (result.reason) {
                    UnreachableReason.NOT_FOUND -> BeginFailure.ADDRESS_NOT_FOUND
                    UnreachableReason.SERVER -> BeginFailure.SERVER_ERROR
                    UnreachableReason.NETWORK -> BeginFailure.UNAVAILABLE
                }
            )
            is DiscoveryResult.Rejected -> return BeginResult.Failed(
                when (result.reason) {
                    DiscoveryRejection.ISSUER_MISMATCH -> BeginFailure.ISSUER_MISMATCH
                    DiscoveryRejection.PKCE_S256_UNSUPPORTED -> BeginFailure.PKCE_UNSUPPORTED
                    // A malformed document and an insecure endpoint lead the user to the same next
                    // step, so they share one failure.
                    DiscoveryRejection.BAD_DOCUMENT,
                    DiscoveryRejection.INSECURE_ENDPOINT,
                    -> BeginFailure.BAD_DISCOVERY
                }
            )
        }
        val pkce = newPkce()
        // The pending login is recorded before the URL is returned, so the redirect can be matched
        // to this attempt.
        pending.begin(PendingLogin(profile, pkce, discovery))
        return BeginResult.Ready(OidcRequests.authorizeUrl(discovery, config, pkce))
    }

    /** Complete a login from the redirect. The interactive entry point. */
    fun complete(rawUri: String?): CallbackResult {
        val result = callbacks.handle(rawUri)
        if (result is CallbackResult.Success) {
            // Tokens are stored only on success, under the profile carried by the callback result.
            tokens.save(result.tokens, result.profile)
        }
        return result
    }

    private fun exchange(login: PendingLogin, code: String): TokenResult {
        // The target is re-resolved rather than taken from the pending login, so exchanging
        // always runs against the endpoint as configured *now*.
        val target = targets.targetFor(login.profile) ?: return TokenResult.Failure(TokenFailure.REJECTED)
        val client = clientFor(configFor(target))
        return client.exchangeCode(login.discovery, code, login.pkce.verifier)
    }

    // --- Refresh -----------------------------------------------------------------------

    /**
     * Refresh the stored session if possible. Returns true when a usable access token is
     * available afterwards; false means the user has to log in again.
     */
    fun refresh(): Boolean = refreshOutcome(logOutOnBadResponse = true) == RefreshOutcome.REFRESHED

    /**
     * Like [refresh] but tells *why* it failed, so a temporary failure can be told apart
     * from an expired login. Unlike [refresh], this leaves the tokens intact on a merely
     * malformed response.
     */
    fun refreshClassified(): RefreshOutcome = refreshOutcome(logOutOnBadResponse = false)

    private fun refreshOutcome(logOutOnBadResponse: Boolean): RefreshOutcome {
        // Capture what we saw *before* taking the lock, so a refresh completed while we were
        // waiting is not repeated — repeating one would spend the rotated token.
        val seen = tokens.load()?.refreshToken
        // doRefresh runs under this lock, network call included, so a second caller waits for the
        // whole refresh. The discovery cache has its own lock and does not block on this one.
        return synchronized(refreshLock) {
            // Re-load under the lock: another caller may have just refreshed for us.
            val current = tokens.load() ?: return@synchronized RefreshOutcome.REJECTED
            // Only a refresh token that differs from the one seen before waiting proves another
            // caller refreshed. A null on either side falls through to doRefresh, which rejects a
            // missing token.
            if (seen != null && current.refreshToken != null && current.refreshToken != seen) {
                return@synchronized RefreshOutcome.REFRESHED
            }
            doRefresh(current, logOutOnBadResponse)
        }
    }

    private fun doRefresh(current: OidcTokens, logOutOnBadResponse: Boolean): RefreshOutcome {
        val rt = current.refreshToken ?: return RefreshOutcome.REJECTED
        // Without a profile the tokens cannot be tied to a target, so this counts as a lost
        // session.
        val profile = tokens.profile() ?: return RefreshOutcome.REJECTED
        // A missing target or any failed discovery is TRANSIENT and keeps the tokens, since the
        // session itself may still be good.
        val target = targets.targetFor(profile) ?: return RefreshOutcome.TRANSIENT
        val client = clientFor(configFor(target))
        val discovery = (discover(client, target.issuer) as? DiscoveryResult.Accepted)?.discovery
            ?: return RefreshOutcome.TRANSIENT
        return when (val result = client.refresh(discovery, rt)) {
            is TokenResult.Success -> {
                tokens.save(result.tokens, profile)
                RefreshOutcome.REFRESHED
            }
            // A transient failure keeps the tokens: losing them on a flaky network would sign
            // the user out of an otherwise good session.
            is TokenResult.Failure -> when (result.reason) {
                TokenFailure.SERVER -> RefreshOutcome.TRANSIENT
                TokenFailure.BAD_RESPONSE -> {
                    // A malformed response is not proof the session is dead. Only the
                    // interactive path clears the tokens; the classified path keeps them.
                    if (logOutOnBadResponse) tokens.clear()
                    RefreshOutcome.TRANSIENT
                }
                else -> { tokens.clear(); RefreshOutcome.REJECTED }
            }
        }
    }

    // --- Sign out ----------------------------------------------------------------------

    /** Forget everything about the session. */
    fun signOut(): AuthProfile? {
        // The profile is read before clearing so the caller can still build the provider logout
        // URL for it.
        val profile = tokens.profile()
        tokens.clear()
        return profile
    }

    /** The id token for `id_token_hint` during sign-out, if one is still held. */
    fun idTokenHint(): String? = tokens.idToken()

    /**
     * The provider logout URL for [profile], or null if the profile has no target, discovery
     * is not accepted, or the provider offers no logout URL.
     */
    fun logoutUrl(profile: AuthProfile, idTokenHint: String? = null): String? {
        val target = targets.targetFor(profile) ?: return null
        val client = clientFor(configFor(target))
        val discovery = (discover(client, target.issuer) as? DiscoveryResult.Accepted)?.discovery
            ?: return null
        return client.logoutUrl(discovery, idTokenHint)
    }

    val isSignedIn: Boolean get() = tokens.hasUsableToken()

    // Only the signed-in flag is printed, never token values.
    override fun toString(): String = "LoginController(signedIn=$isSignedIn)"

    private class CachedDiscovery(val discovery: OidcDiscovery, val atMillis: Long)

    private companion object {
        /** How long a discovery document is trusted before it is looked up again. */
        const val DISCOVERY_TTL_MS: Long = 10 * 60 * 1000L
    }
}
