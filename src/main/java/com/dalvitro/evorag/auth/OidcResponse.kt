package com.dalvitro.evorag.auth

/**
 * What the transport returns: the HTTP status and the raw body. [status] lets the
 * wiring tell a failed call (non-2xx) from an unreadable response (2xx).
 */
class OidcResponse(val status: Int, val body: String)
