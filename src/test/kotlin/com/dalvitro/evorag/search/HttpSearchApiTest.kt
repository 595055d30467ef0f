/*
 * Checks that the search API renews the access token once after a 401 and replays the request with
 * the new token and the same body. It also checks that a refused or failed renewal is never
 * replayed. A classified renewal returning RefreshOutcome is used when given, and otherwise a
 * Boolean renewal. The fake transport records each request's Authorization header and body.
 */
package com.dalvitro.evorag.search

import com.dalvitro.evorag.auth.RefreshOutcome
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpSearchApiTest {
    /** Answers with [statuses] in turn; records each request's Authorization header and body. */
    private class Replies(vararg statuses: Int) : HttpTransport {
        /**
         * Statuses are used in order; a request beyond them makes removeFirst throw.
         */
        private val left = ArrayDeque(statuses.toList())
        val auth = mutableListOf<String?>()
        val bodies = mutableListOf<ByteArray>()
        override fun get(url: String, headers: Map<String, String>): HttpReply {
            auth += headers["Authorization"]
            return HttpReply(left.removeFirst(), "{}")
        }
        /**
         * post goes through get, so the Authorization header is recorded for both verbs, and the
         * body is added afterwards.
         */
        override fun post(url: String, headers: Map<String, String>, body: ByteArray) = get(url, headers).also { bodies += body }
    }

    private var token = "old"

    /** The classified renewal answers [outcome]; without one, the Boolean renewal answers [renewed]. */
    private fun api(t: HttpTransport, outcome: RefreshOutcome?, renewed: Boolean = false) = HttpSearchApi(
        "https://h.example", { token }, t,
        refreshToken = { if (renewed) token = "new"; renewed },
        refreshClassified = outcome?.let { o -> { if (o == RefreshOutcome.REFRESHED) token = "new"; o } },
    )

    @Test
    fun a401IsRenewedAndReplayedOnceWithTheNewToken() {
        val t = Replies(401, 200)
        assertEquals(ApiResult.Ok(SearchResponse()), api(t, RefreshOutcome.REFRESHED).search("x"))
        assertEquals(listOf("Bearer old", "Bearer new"), t.auth)
        val again = Replies(401, 401, 200)
        // A 401 on the replay ends as UNAUTHORIZED, and the scripted 200 is never reached.
        assertEquals(ApiResult.Failure(FailureKind.UNAUTHORIZED), api(again, RefreshOutcome.REFRESHED).search("x"))
        assertEquals(2, again.auth.size)
        val upload = Replies(401, 201) // the replay sends the same body
        // A 201 reply to the replayed upload gives UploadOutcome(true).
        assertEquals(ApiResult.Ok(UploadOutcome(true)), api(upload, RefreshOutcome.REFRESHED).upload("t", "f.txt", byteArrayOf(1)))
        assertArrayEquals(upload.bodies[0], upload.bodies[1])
        // The token is reset because the cases above left it at "new".
        token = "old"
        val renewed = Replies(401, 200)
        // With no classified outcome the Boolean renewal is used, and it replays the same way.
        assertEquals(ApiResult.Ok(Unit), api(renewed, null, renewed = true).me())
        assertEquals(listOf("Bearer old", "Bearer new"), renewed.auth)
    }

    @Test
    fun aRefusedOrFailedRenewalIsNotReplayed() {
        // A REJECTED renewal gives UNAUTHORIZED, a TRANSIENT one gives NETWORK, and no outcome
        // with a false Boolean renewal gives UNAUTHORIZED.
        val cases = mapOf(
            RefreshOutcome.REJECTED to FailureKind.UNAUTHORIZED, RefreshOutcome.TRANSIENT to FailureKind.NETWORK,
            null to FailureKind.UNAUTHORIZED,
        )
        for ((outcome, kind) in cases) {
            val t = Replies(401, 200)
            assertEquals("$outcome", ApiResult.Failure(kind), api(t, outcome).listDocuments())
            assertEquals(listOf("Bearer old"), t.auth)
        }
        // A non-https base gives NOT_CONFIGURED without any request.
        assertEquals(ApiResult.Failure(FailureKind.NOT_CONFIGURED), HttpSearchApi("http://h.example", { token }, Replies()).me())
    }
}
