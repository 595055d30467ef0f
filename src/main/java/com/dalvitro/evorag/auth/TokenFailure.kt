package com.dalvitro.evorag.auth

/**
 * Why a token exchange or refresh could not yield tokens.
 */
enum class TokenFailure {
    /** Response body could not be parsed into a token payload. */
    BAD_RESPONSE,

    /** 4xx with `error=invalid_grant` — the grant/refresh token is bad. */
    INVALID_GRANT,

    /** Other 4xx rejection. */
    REJECTED,

    /** 401 — re-login required. */
    UNAUTHORIZED,

    /** 5xx or 404 — service-side issue. */
    SERVER,
}
