/*
 * Tests OidcRequests: percent-encoding, form bodies, the authorize and logout URLs, and the strict
 * parsing of redirect queries. The config uses a client id with a space, so every expected URL
 * shows its encoding.
 */
package com.dalvitro.evorag.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OidcRequestsTest {
    private val discovery = OidcDiscovery(
        issuer = "https://id.example/realms/app",
        authorizationEndpoint = "https://id.example/auth",
        tokenEndpoint = "https://id.example/token",
        endSessionEndpoint = "https://id.example/logout",
    )
    private val config = OidcConfig("https://id.example/realms/app", "app client", RedirectSpec.LOGIN_URI)

    @Test
    fun encodesUrlComponents() {
        // A space becomes %20 rather than +, * and / and : are escaped, ~ stays, and é is encoded
        // as its two UTF-8 bytes.
        assertEquals("a%20b%2Ac~d%2F%3A%C3%A9", OidcRequests.encode("a b*c~d/:é"))
        // Keys are encoded like values, and an empty value still keeps its "x=".
        assertEquals("k%20y=v%26w&x=", OidcRequests.form(listOf("k y" to "v&w", "x" to "")))
    }

    @Test
    fun authorizeUrlCarriesThePkceRequest() {
        val pkce = Pkce.of("v".repeat(43), "st-1")
        assertEquals(
            "https://id.example/auth?client_id=app%20client&response_type=code" +
                "&redirect_uri=com.dalvitro.evorag%3A%2Foauth2redirect&scope=openid%20profile%20email" +
                "&state=st-1&code_challenge=${pkce.challenge}&code_challenge_method=S256",
            OidcRequests.authorizeUrl(discovery, config, pkce),
        )
    }

    @Test
    fun logoutUrlDropsAbsentParameters() {
        // With a redirect and an id token hint, both follow client_id in that order.
        assertEquals(
            "https://id.example/logout?client_id=app%20client&id_token_hint=h.t&post_logout_redirect_uri=" +
                "com.dalvitro.evorag%3A%2Foauth2logout",
            OidcRequests.logoutUrl(discovery, config, RedirectSpec.LOGOUT_URI, "h.t"),
        )
        assertEquals(
            "https://id.example/logout?client_id=app%20client",
            OidcRequests.logoutUrl(discovery, config, " ", ""),
        )
        // Without an end-session endpoint there is no logout URL at all.
        assertNull(OidcRequests.logoutUrl(discovery.copy(endSessionEndpoint = null), config, RedirectSpec.LOGOUT_URI))
    }

    @Test
    fun parseQueryDecodesAndRefusesDuplicatesOrBadEscapes() {
        // A bare "flag" without = is dropped, and the values are decoded.
        assertEquals(mapOf("code" to "a b", "state" to "s/1"), OidcRequests.parseQuery("code=a%20b&state=s%2F1&flag"))
        assertEquals(emptyMap<String, String>(), OidcRequests.parseQuery(null))
        // A duplicate key or a bad escape, even in a key, makes the whole query null.
        assertNull(OidcRequests.parseQuery("code=a&state=s&code=b"))
        assertNull(OidcRequests.parseQuery("code=%zz&state=s"))
        assertNull(OidcRequests.parseQuery("st%4=x"))
    }
}
