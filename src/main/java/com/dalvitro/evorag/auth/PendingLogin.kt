package com.dalvitro.evorag.auth

/**
 * A login in flight: everything needed to finish the handshake when the browser
 * redirects back. Held only in the short-lived [PendingAuthStore] until the callback
 * consumes it. [toString] is redacted.
 */
class PendingLogin(
    val profile: AuthProfile,
    val pkce: Pkce,
    val discovery: OidcDiscovery,
) {
    // Never render verifier/state.
    override fun toString(): String = "PendingLogin(redacted)"
}
