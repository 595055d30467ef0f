package com.dalvitro.evorag.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Token endpoint response body. `refresh_token` / `id_token` / `expires_in` are optional, so a body
 * with only `access_token` still decodes.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    /** Access-token lifetime in seconds, if the server sent one. */
    @SerialName("expires_in") val expiresIn: Long? = null,
)
