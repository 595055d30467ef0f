package com.dalvitro.evorag.auth

import java.io.IOException

/**
 * The HTTP transport the flow uses for its own calls. HTTP error statuses are returned
 * in the [OidcResponse]; only transport-level problems (connection refused, timeout)
 * throw.
 *
 * [get] fetches the discovery document.
 */
interface OidcTransport {
    @Throws(IOException::class)
    fun get(url: String): OidcResponse

    /** POSTs an already-encoded `application/x-www-form-urlencoded` [form] to [url]. */
    @Throws(IOException::class)
    fun postForm(url: String, form: String): OidcResponse
}
