package com.dalvitro.evorag.auth

import com.dalvitro.evorag.search.HttpReply
import com.dalvitro.evorag.search.UrlConnectionTransport

/**
 * The production [OidcTransport]: the app's HttpsURLConnection transport
 * ([UrlConnectionTransport]) with the OIDC calls' headers. Only https URLs are sent.
 */
class HttpsUrlConnectionTransport : OidcTransport {
    override fun get(url: String): OidcResponse =
        UrlConnectionTransport.get(url, mapOf("Accept" to "application/json")).toOidc()

    override fun postForm(url: String, form: String): OidcResponse =
        UrlConnectionTransport.post(
            url,
            mapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/x-www-form-urlencoded",
            ),
            form.toByteArray(Charsets.UTF_8),
        ).toOidc()

    private fun HttpReply.toOidc() = OidcResponse(status, body)
}
