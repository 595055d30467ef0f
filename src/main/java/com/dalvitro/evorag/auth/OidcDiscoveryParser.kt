package com.dalvitro.evorag.auth

import kotlinx.serialization.json.Json

/**
 * Builds the discovery URL for a configured issuer and validates the document's
 * responses. Wiring fetches the URL and hands over the body; acceptance happens here.
 */
object OidcDiscoveryParser {

    private val json = Json { ignoreUnknownKeys = true }

    /** The one well-known URL: `{issuer}/.well-known/openid-configuration`. */
    fun url(issuer: String): String =
        issuer.trimEnd('/') + "/.well-known/openid-configuration"

    fun parse(body: String, expectedIssuer: String): DiscoveryResult {
        val doc = try {
            json.decodeFromString(DiscoveryDocument.serializer(), body)
        } catch (e: Exception) {
            return DiscoveryResult.Rejected(DiscoveryRejection.BAD_DOCUMENT)
        }

        if (doc.issuer.trimEnd('/') != expectedIssuer.trimEnd('/')) {
            return DiscoveryResult.Rejected(DiscoveryRejection.ISSUER_MISMATCH)
        }
        if (doc.authorizationEndpoint.isBlank() || doc.tokenEndpoint.isBlank()) {
            return DiscoveryResult.Rejected(DiscoveryRejection.BAD_DOCUMENT)
        }
        // A provider that doesn't list the PKCE method is rejected.
        if (Pkce.METHOD !in doc.codeChallengeMethods) {
            return DiscoveryResult.Rejected(DiscoveryRejection.PKCE_S256_UNSUPPORTED)
        }

        val endSession = doc.endSessionEndpoint?.takeIf { it.isNotBlank() }
        // The end-session endpoint, when advertised, must be an https URL as well.
        val endpoints = listOfNotNull(doc.authorizationEndpoint, doc.tokenEndpoint, endSession)
        if (endpoints.any { !AuthTarget.isHttps(it.substringBefore('?')) }) {
            return DiscoveryResult.Rejected(DiscoveryRejection.INSECURE_ENDPOINT)
        }

        return DiscoveryResult.Accepted(
            OidcDiscovery(
                issuer = doc.issuer,
                authorizationEndpoint = doc.authorizationEndpoint,
                tokenEndpoint = doc.tokenEndpoint,
                endSessionEndpoint = endSession,
            ),
        )
    }
}
