package com.dalvitro.evorag.auth

import java.io.IOException

/**
 * The OpenID Connect operations a login needs, bound to one transport and client id.
 *
 * - **Logout with a fallback.** The logout URL is tried with a post-logout redirect first;
 *   if the provider rejects it, a URL without the redirect is used instead.
 * - **Token expiry is computed from [now]** (epoch seconds) when a token response is parsed.
 */
class OidcClient(
    private val config: OidcConfig,
    private val transport: OidcTransport,
    private val now: () -> Long = { System.currentTimeMillis() / 1000L },
) {
    /**
     * The discovery outcome, or null if the issuer is unreachable. Rejected documents are
     * returned as they are.
     */
    fun discover(): DiscoveryResult? {
        val result = discoverDetailed()
        // Every Unreachable reason collapses to null here, so callers needing the reason use
        // discoverDetailed.
        return if (result is DiscoveryResult.Unreachable) null else result
    }

    /**
     * Discover the document and explain the outcome. The UI needs the difference between a
     * wrong address ([DiscoveryResult.Unreachable] with [UnreachableReason.NOT_FOUND]) and a
     * service that answered badly, because the next action the user can take differs.
     */
    fun discoverDetailed(): DiscoveryResult {
        val response = try {
            transport.get(OidcDiscoveryParser.url(config.issuer))
        } catch (e: IOException) {
            return DiscoveryResult.Unreachable(UnreachableReason.NETWORK)
        }
        // Only an exact 200 is parsed. Any other 2xx falls to NOT_FOUND.
        return if (response.status == 200) {
            OidcDiscoveryParser.parse(response.body, config.issuer)
        } else if (response.status >= 500 || response.status == 408 || response.status == 429) {
            DiscoveryResult.Unreachable(UnreachableReason.SERVER)
        } else {
            // Any other non-200 — 404 above all — means nothing answered as an identity
            // provider at that address rather than one being down.
            DiscoveryResult.Unreachable(UnreachableReason.NOT_FOUND)
        }
    }

    /** Exchange an authorization code for tokens. */
    fun exchangeCode(discovery: OidcDiscovery, code: String, verifier: String): TokenResult =
        post(
            discovery.tokenEndpoint,
            listOf(
                "grant_type" to "authorization_code",
                "client_id" to config.clientId,
                "code" to code,
                "redirect_uri" to config.redirectUri,
                "code_verifier" to verifier,
            ),
        )

    /**
     * Exchange a refresh token for a fresh access token. Rotation is expected: the refresh
     * token in the result replaces the one passed in, and the old one stops working.
     */
    fun refresh(discovery: OidcDiscovery, refreshToken: String): TokenResult =
        post(
            discovery.tokenEndpoint,
            listOf(
                "grant_type" to "refresh_token",
                "client_id" to config.clientId,
                "refresh_token" to refreshToken,
            ),
        )

    /**
     * The provider logout URL carrying [idTokenHint], or null if no logout URL can be built
     * for [discovery]. Attempts with a post-logout redirect and falls back without it.
     */
    fun logoutUrl(discovery: OidcDiscovery, idTokenHint: String? = null): String? {
        val withRedirect =
            OidcRequests.logoutUrl(discovery, config, RedirectSpec.LOGOUT_URI, idTokenHint)
                ?: return null
        // A provider that does not accept the post-logout redirect answers 400; only then is
        // the redirect dropped. If the provider cannot be asked, the redirect is kept.
        val accepted = try {
            // Only an exact 400 drops the redirect. Any other status, such as 404 or 500, keeps
            // it. This probe sends the id token hint to the provider in the query.
            transport.get(withRedirect).status != 400
        } catch (e: IOException) {
            true
        }
        // The fallback URL can itself be null if OidcRequests builds none.
        return if (accepted) withRedirect else OidcRequests.logoutUrl(discovery, config, null, idTokenHint)
    }

    private fun post(endpoint: String, params: List<Pair<String, String>>): TokenResult {
        val response = try {
            transport.postForm(endpoint, OidcRequests.form(params))
        } catch (e: IOException) {
            // An I/O failure is reported as SERVER, which refresh treats as transient, so the
            // stored tokens survive a dropped connection.
            return TokenResult.Failure(TokenFailure.SERVER)
        }
        // now() is read once the response has arrived, so expiry counts from receipt, in epoch
        // seconds.
        return TokenResponseParser.parse(response.body, response.status, now())
    }
}
