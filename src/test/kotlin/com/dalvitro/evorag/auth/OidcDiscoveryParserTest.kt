/*
 * Tests OidcDiscoveryParser, which builds the discovery URL and accepts or rejects a discovery
 * document for a configured issuer. doc builds JSON whose defaults all pass, so each case
 * overrides one argument to break exactly one rule, and the expected DiscoveryRejection names that
 * rule.
 */
package com.dalvitro.evorag.auth

import org.junit.Assert.assertEquals
import org.junit.Test

class OidcDiscoveryParserTest {
    private val issuer = "https://id.example/realms/app"

    private fun doc(
        iss: String = "$issuer/",
        auth: String? = "https://id.example/auth",
        token: String? = "https://id.example/token",
        endSession: String? = null,
        methods: String = "\"plain\",\"S256\"",
    ) = buildString {
        // The defaults add a trailing slash to the issuer and an unknown "extra" field; neither
        // may cause a rejection.
        append("{\"issuer\":\"$iss\",\"code_challenge_methods_supported\":[$methods],\"extra\":1")
        auth?.let { append(",\"authorization_endpoint\":\"$it\"") }
        token?.let { append(",\"token_endpoint\":\"$it\"") }
        endSession?.let { append(",\"end_session_endpoint\":\"$it\"") }
        append("}")
    }

    private fun rejected(reason: DiscoveryRejection) = DiscoveryResult.Rejected(reason)

    @Test
    fun urlIsTheWellKnownPathOfTheIssuer() {
        // The issuer's trailing slash is not doubled before the well-known path.
        assertEquals("$issuer/.well-known/openid-configuration", OidcDiscoveryParser.url("$issuer/"))
    }

    @Test
    fun acceptsAMatchingDocument() {
        assertEquals(
            DiscoveryResult.Accepted(OidcDiscovery("$issuer/", "https://id.example/auth", "https://id.example/token", null)),
            OidcDiscoveryParser.parse(doc(endSession = ""), issuer),
        )
    }

    @Test
    fun refusesBadDocuments() {
        val bad = rejected(DiscoveryRejection.BAD_DOCUMENT)
        assertEquals(bad, OidcDiscoveryParser.parse("<html>", issuer))
        // A missing or blank required endpoint makes the document BAD_DOCUMENT.
        assertEquals(bad, OidcDiscoveryParser.parse(doc(token = null), issuer))
        assertEquals(bad, OidcDiscoveryParser.parse(doc(auth = " "), issuer))
        assertEquals(rejected(DiscoveryRejection.ISSUER_MISMATCH), OidcDiscoveryParser.parse(doc(iss = "https://evil.example/realms/app"), issuer))
        assertEquals(rejected(DiscoveryRejection.PKCE_S256_UNSUPPORTED), OidcDiscoveryParser.parse(doc(methods = "\"plain\""), issuer))
        val insecure = rejected(DiscoveryRejection.INSECURE_ENDPOINT)
        assertEquals(insecure, OidcDiscoveryParser.parse(doc(token = "http://id.example/token"), issuer))
        // The optional end-session endpoint must be https too once present.
        assertEquals(insecure, OidcDiscoveryParser.parse(doc(endSession = "http://id.example/logout"), issuer))
    }
}
