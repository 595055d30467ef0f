package com.dalvitro.evorag.auth

sealed interface BeginResult {
    /** The authorization URL to open. */
    data class Ready(val authorizeUrl: String) : BeginResult

    /** OIDC unavailable / invalid configuration — calm failure, no crash. */
    data class Failed(val reason: BeginFailure) : BeginResult
}
