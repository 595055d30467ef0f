package com.dalvitro.evorag.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TokenResponseParserTest {
    private fun failure(body: String, status: Int) =
        (TokenResponseParser.parse(body, status, 1000) as TokenResult.Failure).reason

    @Test
    fun mapsErrorStatuses() {
        val invalidGrant = """{"error":"invalid_grant"}"""
        assertEquals(TokenFailure.UNAUTHORIZED, failure(invalidGrant, 401))
        assertEquals(TokenFailure.SERVER, failure(invalidGrant, 404))
        assertEquals(TokenFailure.SERVER, failure("", 503))
        assertEquals(TokenFailure.INVALID_GRANT, failure(invalidGrant, 400))
        assertEquals(TokenFailure.REJECTED, failure("""{"error":"invalid_client"}""", 400))
        assertEquals(TokenFailure.REJECTED, failure("not json", 403))
        assertEquals(TokenFailure.BAD_RESPONSE, failure("not json", 200))
        assertEquals(TokenFailure.BAD_RESPONSE, failure("""{"refresh_token":"r"}""", 200))
    }

    @Test
    fun successTurnsExpiresInIntoAnAbsoluteExpiry() {
        val body = """{"access_token":"a","refresh_token":"","expires_in":3600,"id_token":"i","scope":"openid"}"""
        val tokens = (TokenResponseParser.parse(body, 200, 1000) as TokenResult.Success).tokens
        assertEquals("a", tokens.accessToken)
        assertEquals(4600L, tokens.expiresAtEpochSeconds)
        assertEquals("i", tokens.idToken)
        assertNull(tokens.refreshToken)
    }
}
