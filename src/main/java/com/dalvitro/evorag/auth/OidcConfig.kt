package com.dalvitro.evorag.auth

/**
 * Everything fixed about talking to one issuer: its address, the client id, the redirect
 * URI and the requested [scopes].
 */
data class OidcConfig(
    val issuer: String,
    val clientId: String,
    val redirectUri: String,
    val scopes: List<String> = listOf("openid", "profile", "email"),
)
