package com.dalvitro.evorag.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The subset of the OIDC discovery document the app relies on. */
@Serializable
internal data class DiscoveryDocument(
    val issuer: String = "",
    @SerialName("authorization_endpoint") val authorizationEndpoint: String = "",
    @SerialName("token_endpoint") val tokenEndpoint: String = "",
    @SerialName("end_session_endpoint") val endSessionEndpoint: String? = null,
    @SerialName("code_challenge_methods_supported")
    val codeChallengeMethods: List<String> = emptyList(),
)
