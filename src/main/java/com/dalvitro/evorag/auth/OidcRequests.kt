package com.dalvitro.evorag.auth

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The request/response shaping for the OIDC flow: the pure logic behind the network
 * wiring, kept here so it can be tested without a device.
 */
object OidcRequests {

    /**
     * Percent-encoding for URL components on top of `URLEncoder`'s form encoding:
     * spaces become `%20` instead of `+`.
     */
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
        .replace("+", "%20")
        .replace("*", "%2A")
        .replace("%7E", "~")

    /**
     * `application/x-www-form-urlencoded` body for a token-endpoint POST. Keys and values
     * are percent-encoded — scope can carry spaces and a redirect URI slashes.
     */
    fun form(params: List<Pair<String, String>>): String =
        params.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }

    /** The authorization URL for the authorization-code request with PKCE. */
    fun authorizeUrl(discovery: OidcDiscovery, config: OidcConfig, pkce: Pkce): String {
        val params = listOf(
            "client_id" to config.clientId,
            "response_type" to "code",
            "redirect_uri" to config.redirectUri,
            "scope" to config.scopes.joinToString(" "),
            "state" to pkce.state,
            "code_challenge" to pkce.challenge,
            "code_challenge_method" to Pkce.METHOD,
        )
        return discovery.authorizationEndpoint + "?" + form(params)
    }

    /**
     * The RP-initiated logout URL, or null when the provider has no end-session endpoint.
     * `id_token_hint` and `post_logout_redirect_uri` are dropped when null/blank rather
     * than sent as empty parameters.
     */
    fun logoutUrl(
        discovery: OidcDiscovery,
        config: OidcConfig,
        postLogoutRedirectUri: String?,
        idTokenHint: String? = null,
    ): String? {
        val endSession = discovery.endSessionEndpoint ?: return null
        val params = buildList {
            add("client_id" to config.clientId)
            if (!idTokenHint.isNullOrBlank()) add("id_token_hint" to idTokenHint)
            if (!postLogoutRedirectUri.isNullOrBlank()) {
                add("post_logout_redirect_uri" to postLogoutRedirectUri)
            }
        }
        return endSession + "?" + form(params)
    }

    /**
     * Parses an authorization-response query (no leading `?`), percent-decoding keys and
     * values. Null on duplicate parameters or malformed escapes — a repeated `code`/`state`
     * would otherwise silently take the last value, and a bad escape must not crash the
     * callback path on untrusted input.
     */
    fun parseQuery(query: String?): Map<String, String>? {
        if (query.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (part in query.split('&')) {
            if (part.isEmpty() || '=' !in part) continue
            val key = try {
                URLDecoder.decode(part.substringBefore('='), "UTF-8")
            } catch (e: IllegalArgumentException) {
                return null
            }
            val value = try {
                URLDecoder.decode(part.substringAfter('='), "UTF-8")
            } catch (e: IllegalArgumentException) {
                return null
            }
            if (out.put(key, value) != null) return null
        }
        return out
    }
}
