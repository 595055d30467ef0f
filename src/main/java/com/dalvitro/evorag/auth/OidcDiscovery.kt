package com.dalvitro.evorag.auth

/**
 * The provider metadata this flow actually uses — authorization + token endpoints, and
 * the end-session endpoint when the provider advertises one. Absence of
 * [endSessionEndpoint] is a legitimate shape, not an error: [OidcRequests.logoutUrl] then
 * returns null.
 */
data class OidcDiscovery(
    val issuer: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val endSessionEndpoint: String?,
)
