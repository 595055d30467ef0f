/*
 * Checks how the report client sends a report as a JSON-RPC tool call over HTTP and turns the
 * reply into a ReportResult. It covers HTTP statuses, refusals inside the tool payload,
 * event-stream replies, and one token renewal with an identical resend. A fake transport scripts
 * the replies and records headers and bodies. The token and refreshes fields let the renewal
 * lambda switch "t1" to "t2" and count its runs.
 */
package com.dalvitro.evorag.report

import com.dalvitro.evorag.report.ReportResult.*
import com.dalvitro.evorag.search.HttpReply
import com.dalvitro.evorag.search.HttpTransport
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException

class ReportClientTest {
    /** Answers each post with the next reply (an exception is thrown, a string is a 200 body) and keeps what was sent. */
    private class FakeTransport(vararg replies: Any) : HttpTransport {
        val queue = ArrayDeque(replies.toList())
        val sent = mutableListOf<Pair<Map<String, String>, String>>()
        override fun get(url: String, headers: Map<String, String>): HttpReply = error("no GET")
        override fun post(url: String, headers: Map<String, String>, body: ByteArray): HttpReply {
            sent += headers to String(body)
            // A scripted Exception is thrown, an HttpReply is returned as is, and anything else
            // becomes a 200 reply whose body is its string form.
            val next = queue.removeFirst()
            if (next is Exception) throw next
            return next as? HttpReply ?: HttpReply(200, next.toString())
        }
    }

    private var refreshes = 0
    private var token: String? = "t1"

    /**
     * Every report uses the same kind, a title with outer spaces, a two-line body and "key-1";
     * refresh sets what the renewal returns.
     */
    private fun send(transport: HttpTransport, url: String = "https://hub.example/mcp/bugs", refresh: Boolean = true) =
        ReportClient(url, transport, { token }, { refreshes++; token = "t2"; refresh }, "1.0.0", "Android 15")
            .send(ReportKind.IMPROVEMENT, " Title ", "Body\nmore", "key-1")

    /** A tool reply whose first content item's text is [payload]. */
    private fun tool(payload: String, isError: Boolean = false) =
        """{"jsonrpc":"2.0","id":1,"result":{"content":[{"type":"text","text":${JsonPrimitive(payload)}}],"isError":$isError}}"""

    @Test
    fun httpStatusesAndFailuresMapToResults() {
        val cases = mapOf(429 to RATE_LIMITED, 400 to REJECTED, 413 to REJECTED, 403 to FORBIDDEN, 500 to UNAVAILABLE)
        // 401 is left out here because it triggers renewal, covered in its own test.
        for ((status, result) in cases) assertEquals("$status", result, send(FakeTransport(HttpReply(status, "{}"))))
        assertEquals(UNAVAILABLE, send(FakeTransport(IOException("down"))))
        val unused = FakeTransport()
        // A non-https url gives UNAVAILABLE, and a blank token gives NEED_LOGIN; both return
        // before any post.
        assertEquals(UNAVAILABLE, send(unused, url = "http://hub.example/mcp"))
        token = " "
        assertEquals(NEED_LOGIN, send(unused))
        assertEquals(0, unused.sent.size)
    }

    @Test
    fun refusalsInsideTheToolPayloadMapToResults() {
        // An error code inside a tool reply with isError set maps like the matching HTTP status,
        // and an unknown code is UNAVAILABLE.
        val cases = mapOf("rate_limited" to RATE_LIMITED, "unauthorized" to NEED_LOGIN, "forbidden" to FORBIDDEN, "invalid_request" to REJECTED, "boom" to UNAVAILABLE)
        for ((error, result) in cases) assertEquals(error, result, send(FakeTransport(tool("""{"error":"$error"}""", isError = true))))
        // A JSON-RPC error, an unreadable envelope or a success without an id is no success.
        assertEquals(UNAVAILABLE, send(FakeTransport("""{"jsonrpc":"2.0","id":1,"error":{"code":-32602}}""")))
        assertEquals(UNAVAILABLE, send(FakeTransport("<html>")))
        // A tool success whose payload has no id is not SENT; the later cases with an id are.
        assertEquals(UNAVAILABLE, send(FakeTransport(tool("""{"status":"filed"}"""))))
    }

    @Test
    fun anEventStreamReplyIsReadFromItsLastDataLine() {
        // Only the last data line is read, so the earlier partial data line is ignored and the
        // tool reply with id R-1 gives SENT.
        assertEquals(SENT, send(FakeTransport("event: message\ndata: {\"partial\":true}\ndata: ${tool("""{"id":"R-1"}""")}\n\n")))
        // An event stream with no data line is UNAVAILABLE.
        assertEquals(UNAVAILABLE, send(FakeTransport("event: message\n\n")))
    }

    @Test
    fun aRefusedTokenIsRenewedOnceAndTheSameReportResent() {
        val renewed = FakeTransport(HttpReply(401, ""), tool("""{"id":"R-2"}"""))
        assertEquals(SENT, send(renewed))
        assertEquals(listOf("Bearer t1", "Bearer t2"), renewed.sent.map { it.first["Authorization"] })
        // The resend carries the byte-identical body, so the same report is filed, not a rebuilt
        // one.
        assertEquals(renewed.sent[0].second, renewed.sent[1].second)
        // refreshes is reset because the first case already renewed once.
        refreshes = 0
        assertEquals(NEED_LOGIN, send(FakeTransport(HttpReply(401, ""), HttpReply(401, ""))))
        // A second 401 after the replay gives NEED_LOGIN without another renewal.
        assertEquals(1, refreshes)
        val refused = FakeTransport(HttpReply(401, ""))
        assertEquals(NEED_LOGIN, send(refused, refresh = false))
        assertEquals(1, refused.sent.size)
    }
}
