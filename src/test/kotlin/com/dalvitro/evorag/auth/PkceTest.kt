/*
 * Tests Pkce: the S256 method, the verifier's length and character rules, generation with a
 * SecureRandom, and the challenge derivation.
 */
package com.dalvitro.evorag.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.SecureRandom

class PkceTest {
    @Test
    fun usesS256() {
        assertEquals("S256", Pkce.METHOD)
    }

    @Test
    fun verifierRules() {
        // 40 letters plus the four unreserved marks make 44 characters, inside the accepted range
        // of 43 to 128.
        val base = "a".repeat(40)
        assertTrue(Pkce.isValidVerifier(base + "-._~"))
        // 128 characters pass; 42 and 129 fail.
        assertTrue(Pkce.isValidVerifier("Z9".repeat(64)))
        assertFalse("too short", Pkce.isValidVerifier("a".repeat(42)))
        assertFalse("too long", Pkce.isValidVerifier("a".repeat(129)))
        for (bad in listOf("+", "/", "=", " ", "é")) {
            assertFalse("'$bad' allowed", Pkce.isValidVerifier(base + "ab" + bad))
        }
        val generated = Pkce.generate(SecureRandom())
        assertTrue(Pkce.isValidVerifier(generated.verifier))
        // The generated state differs from the verifier.
        assertNotEquals(generated.verifier, generated.state)
    }

    @Test
    fun challengeIsBase64UrlSha256OfTheVerifier() {
        // RFC 7636, appendix B.
        val verifier = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", Pkce.challengeOf(verifier))
        // Pkce.of derives the same challenge as challengeOf.
        assertEquals(Pkce.challengeOf(verifier), Pkce.of(verifier, "s").challenge)
    }
}
