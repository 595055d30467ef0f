package com.dalvitro.evorag.auth

/**
 * The one place the two registered redirect URIs and the CLIENT_ID are written down.
 *
 * The app is a public OAuth client: no client secret participates, so the identifier is a
 * plain constant. [LOGIN_URI] and [LOGOUT_URI] differ only by path.
 */
object RedirectSpec {
    const val SCHEME = ""
    const val LOGIN_PATH = ""
    const val LOGOUT_PATH = ""
    const val LOGIN_URI = ""
    const val LOGOUT_URI = ""

    /** The OIDC public-client ID — not a secret (PKCE, no client secret). */
    val CLIENT_ID: String get() = ""
}
