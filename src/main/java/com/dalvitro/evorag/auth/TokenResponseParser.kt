package com.dalvitro.evorag.auth

import com.dalvitro.evorag.search.ApiErrorBody
import kotlinx.serialization.json.Json

/**
 * Pure token response → [TokenResult]. Status mapping: 401 → [TokenFailure.UNAUTHORIZED];
 * 404/5xx → [TokenFailure.SERVER]; other 4xx → [TokenFailure.REJECTED], or
 * [TokenFailure.INVALID_GRANT] for the `{"error":"invalid_grant"}` body; anything else is parsed as a
 * token payload, and a body that fails to parse or lacks `access_token` is [TokenFailure.BAD_RESPONSE].
 */
object TokenResponseParser {

    /**
     * Extra fields in a body are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** [nowEpochSeconds] is "now" for computing the absolute access-token expiry. */
    fun parse(body: String, status: Int, nowEpochSeconds: Long): TokenResult = when {
        // Order matters: 401 and 404 are matched before the 400..499 range, so they never reach
        // the error-body parse.
        status == 401 -> TokenResult.Failure(TokenFailure.UNAUTHORIZED)
        status == 404 || status >= 500 -> TokenResult.Failure(TokenFailure.SERVER)
        status in 400..499 -> {
            val errorCode = try {
                json.decodeFromString(ApiErrorBody.serializer(), body).error
            } catch (e: Exception) {
                null
            }
            TokenResult.Failure(
                if (errorCode == "invalid_grant") TokenFailure.INVALID_GRANT else TokenFailure.REJECTED,
            )
        }
        else -> {
            val dto = try {
                json.decodeFromString(TokenResponse.serializer(), body)
            } catch (e: Exception) {
                null
            }
            // accessToken defaults to empty, so a missing access_token is caught by isBlank.
            if (dto == null || dto.accessToken.isBlank()) {
                TokenResult.Failure(TokenFailure.BAD_RESPONSE)
            } else {
                // e.g. now 1000 with expires_in 3600 gives an expiry of 4600; blank refresh or id
                // tokens become null.
                TokenResult.Success(
                    OidcTokens(
                        accessToken = dto.accessToken,
                        refreshToken = dto.refreshToken?.takeIf { it.isNotBlank() },
                        // relative expires_in → absolute epoch-seconds.
                        expiresAtEpochSeconds = dto.expiresIn?.let { nowEpochSeconds + it },
                        idToken = dto.idToken?.takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
    }
}
