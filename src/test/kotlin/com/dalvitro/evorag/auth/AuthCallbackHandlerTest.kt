/*
 * Tests AuthCallbackHandler with a real PendingAuthStore and a lambda in place of the token
 * exchange. begin registers a pending login whose state is S1. handle then checks the redirect's
 * scheme and path, reads the query, matches the state and only then calls the exchange. The tests
 * pin each failure reason, which refusals spend the pending login and that the exchange runs only
 * for a fully valid redirect.
 */
package com.dalvitro.evorag.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthCallbackHandlerTest {
    private val discovery = OidcDiscovery("https://id.example", "https://id.example/auth", "https://id.example/token", null)
    private val pending = PendingAuthStore()
    private val exchanged = mutableListOf<Pair<String, String>>()
    private var answer: TokenResult = TokenResult.Success(OidcTokens("at", "rt", null))
    /**
     * The exchange records the pending verifier with the decoded code and returns answer, which a
     * test swaps to simulate token endpoint failures.
     */
    private val handler = AuthCallbackHandler(pending, { login, code ->
        exchanged += login.pkce.verifier to code
        answer
    })

    /**
     * Pkce.of takes the verifier and the state; 43 characters is the shortest verifier PkceTest
     * accepts.
     */
    private fun begin() = pending.begin(PendingLogin(AuthProfile.ORGANIZATION, Pkce.of("v".repeat(43), "S1"), discovery))

    /**
     * The cast makes a test fail if handle reports success where a failure is expected.
     */
    private fun failure(uri: String?) = (handler.handle(uri) as CallbackResult.Failure).reason

    @Test
    fun exchangesTheCodeOnceForTheMatchingState() {
        begin()
        // The code arrives percent-encoded as c%201 and reaches the exchange decoded as "c 1".
        val uri = "com.dalvitro.evorag:/oauth2redirect?code=c%201&state=S1"
        val result = handler.handle(uri) as CallbackResult.Success
        assertEquals(AuthProfile.ORGANIZATION, result.profile)
        assertEquals(listOf("v".repeat(43) to "c 1"), exchanged)
        // A replayed redirect finds nothing pending.
        assertEquals(CallbackFailure.STATE_ALREADY_USED, failure(uri))
        // The replay did not reach the exchange again.
        assertEquals(1, exchanged.size)
    }

    @Test
    fun refusesForeignSchemeOrPathWithoutSpendingThePendingLogin() {
        begin()
        // A null URI is treated like a foreign one.
        assertEquals(CallbackFailure.SCHEME_OR_PATH_MISMATCH, failure(null))
        assertEquals(CallbackFailure.SCHEME_OR_PATH_MISMATCH, failure("https://evil.example/oauth2redirect?code=c&state=S1"))
        assertEquals(CallbackFailure.SCHEME_OR_PATH_MISMATCH, failure("com.dalvitro.evorag:/oauth2logout?code=c&state=S1"))
        // Only the single-slash custom-scheme form with the redirect path is accepted; a host
        // part, another path or an https URL all fail the same way.
        assertEquals(CallbackFailure.SCHEME_OR_PATH_MISMATCH, failure("com.dalvitro.evorag://host/oauth2redirect?code=c&state=S1"))
        // Scheme or path refusals leave the pending login in place, so a stray intent cannot
        // cancel a real sign-in.
        assertFalse(pending.isEmpty)
    }

    @Test
    fun refusesBadStateProviderErrorAndMissingCode() {
        // A repeated state parameter is reported as missing rather than matched, and an empty code
        // counts as missing.
        val cases = mapOf(
            "state=S2&code=c" to CallbackFailure.STATE_MISMATCH,
            "code=c" to CallbackFailure.STATE_MISSING,
            "state=S1&state=S1&code=c" to CallbackFailure.STATE_MISSING,
            "error=access_denied&state=S1" to CallbackFailure.PROVIDER_ERROR,
            "state=S1&code=" to CallbackFailure.CODE_MISSING,
        )
        for ((query, reason) in cases) {
            begin()
            assertEquals(query, reason, failure("com.dalvitro.evorag:/oauth2redirect?$query"))
            // Each of these refusals does spend the pending login, which is why begin runs again
            // for every case.
            assertTrue("$query leaves the login pending", pending.isEmpty)
        }
        // None of the refused redirects reached the token exchange.
        assertTrue(exchanged.isEmpty())
    }

    @Test
    fun mapsExchangeFailures() {
        begin()
        // A server failure maps to UNAVAILABLE and INVALID_GRANT to EXCHANGE_REJECTED; begin runs
        // again because the first attempt spent the pending login.
        answer = TokenResult.Failure(TokenFailure.SERVER)
        assertEquals(CallbackFailure.UNAVAILABLE, failure("com.dalvitro.evorag:/oauth2redirect?state=S1&code=c"))
        begin()
        answer = TokenResult.Failure(TokenFailure.INVALID_GRANT)
        assertEquals(CallbackFailure.EXCHANGE_REJECTED, failure("com.dalvitro.evorag:/oauth2redirect?state=S1&code=c"))
    }
}
