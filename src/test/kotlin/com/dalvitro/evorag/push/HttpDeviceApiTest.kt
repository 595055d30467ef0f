/*
 * Checks how the device API maps HTTP statuses onto device results, renews a refused access token
 * once and replays the same post, and refuses bad input before any request goes out. A scripted
 * transport answers posts with statuses in order and records each one as url, Authorization header
 * and body. The shared token and refreshes fields let the renewal lambda switch the token from
 * "a1" to "a2" and count how often it ran. Both fields persist across every api built within one
 * test.
 */
package com.dalvitro.evorag.push

import com.dalvitro.evorag.push.DeviceResult.*
import com.dalvitro.evorag.search.HttpReply
import com.dalvitro.evorag.search.HttpTransport
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException

class HttpDeviceApiTest {
    /** Answers each post with the next status (-1 throws) and keeps the url, token and body sent. */
    private class Transport(vararg statuses: Int) : HttpTransport {
        /**
         * Statuses are taken from the front in order; a post beyond the scripted statuses makes
         * removeFirst throw, so each test bounds how many requests the API may make.
         */
        val queue = ArrayDeque(statuses.toList())
        val sent = mutableListOf<String>()
        override fun get(url: String, headers: Map<String, String>): HttpReply = error("no GET")
        override fun post(url: String, headers: Map<String, String>, body: ByteArray): HttpReply {
            sent += "$url ${headers["Authorization"]} ${String(body)}"
            // A scripted -1 becomes an IOException, which lets the status table check how a
            // transport failure maps.
            return HttpReply(queue.removeFirst().takeIf { it >= 0 } ?: throw IOException("down"), "")
        }
    }

    private var token = "a1"
    private var refreshes = 0

    /**
     * Every api built here shares the token and refreshes fields, so a renewal in one case leaves
     * the token at "a2" and the count raised for the cases after it.
     */
    private fun api(transport: Transport, refreshed: Boolean = true, base: String = "https://api.example/") =
        HttpDeviceApi(base, { token }, { refreshes++; token = "a2"; refreshed }, transport)

    @Test
    fun aRefusedTokenIsRenewedOnceAndTheCallReplayed() {
        val renewed = Transport(401, 204)
        assertEquals(OK, api(renewed).register("fcm-1", "1.0"))
        val body = "{\"platform\":\"android\",\"token\":\"fcm-1\",\"appVersion\":\"1.0\"}"
        // The first post carries "a1" and the replay carries "a2", with the same url and
        // byte-identical body.
        assertEquals(listOf("a1", "a2").map { "https://api.example/api/devices Bearer $it $body" }, renewed.sent)
        assertEquals(NEED_LOGIN, api(Transport(401, 401)).unregister("fcm-1"))
        // Two renewals in total: one from the register case and one from the 401, 401 case, which
        // stops after the replay and does not renew a second time.
        assertEquals(2, refreshes)
        val refused = Transport(401)
        assertEquals(NEED_LOGIN, api(refused, refreshed = false).unregister("fcm-1"))
        // When the renewal reports false, the call returns NEED_LOGIN after the single refused
        // post and nothing is resent.
        assertEquals(1, refused.sent.size)
    }

    @Test
    fun statusesMapToResults() {
        // Only 204 counts as OK, so a 200 is UNAVAILABLE; 400 and 413 are both REJECTED, and -1, a
        // thrown transport error, is UNAVAILABLE like a 500.
        for ((status, result) in mapOf(204 to OK, 200 to UNAVAILABLE, 400 to REJECTED, 413 to REJECTED, 403 to FORBIDDEN, 500 to UNAVAILABLE, -1 to UNAVAILABLE)) {
            val transport = Transport(status)
            assertEquals("$status", result, api(transport).unregister("fcm-1"))
            assertEquals("https://api.example/api/devices/unregister Bearer a1 {\"token\":\"fcm-1\"}", transport.sent.single())
        }
        // Refused before any request: a bad push token, a base that is not https, no access token.
        val unused = Transport()
        assertEquals(REJECTED, api(unused).register("x".repeat(HttpDeviceApi.TOKEN_MAX + 1), "1.0"))
        assertEquals(REJECTED, api(unused).unregister(" "))
        // A base that is not https gives UNAVAILABLE without sending anything.
        assertEquals(UNAVAILABLE, api(unused, base = "http://api.example").register("fcm-1", "1.0"))
        // With an empty access token the call returns NEED_LOGIN before any post, and the renewal
        // lambda is not consulted, so sent stays empty.
        token = ""
        assertEquals(NEED_LOGIN, api(unused).register("fcm-1", "1.0"))
        assertEquals(0, unused.sent.size)
    }
}
