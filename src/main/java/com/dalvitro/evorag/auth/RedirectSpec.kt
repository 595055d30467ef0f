package com.dalvitro.evorag.auth

import com.dalvitro.evorag.BuildConfig

/**
 * The one place the two registered redirect URIs and the CLIENT_ID are written down.
 *
 * The app is a public OAuth client: no client secret participates, so the identifier is a
 * plain constant. [LOGIN_URI] and [LOGOUT_URI] differ only by path.
 */
object RedirectSpec {
    const val SCHEME = "com.dalvitro.evorag"
    const val LOGIN_PATH = "/oauth2redirect"
    const val LOGOUT_PATH = "/oauth2logout"
    const val LOGIN_URI = "$SCHEME:$LOGIN_PATH"
    const val LOGOUT_URI = "$SCHEME:$LOGOUT_PATH"

    /** The OIDC public-client ID — not a secret (PKCE, no client secret). */
    val CLIENT_ID: String get() = BuildConfig.OIDC_CLIENT_ID
}
