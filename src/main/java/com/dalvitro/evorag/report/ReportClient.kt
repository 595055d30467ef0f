/*
 * Sends a single bug or improvement report to the hub as a JSON-RPC `tools/call` request and turns
 * each reply into a ReportResult. send validates the inputs and builds the body with payload. It
 * then posts the body with a bearer token, repeating only when the auth policy asks for a re-login
 * and the token refresh succeeds. outcome and parseEnvelope read the reply, which may be plain
 * JSON or an event stream. The companion limits also cap form input in ReportReducer.
 */
package com.dalvitro.evorag.report

import com.dalvitro.evorag.auth.ApiAuthAction
import com.dalvitro.evorag.auth.ApiAuthPolicy
import com.dalvitro.evorag.auth.isHttpsUrl
import com.dalvitro.evorag.search.HttpTransport

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Files one report through the hub's `bug_report` MCP tool.
 */
class ReportClient(
    url: String,
    private val transport: HttpTransport,
    private val tokenProvider: () -> String?,
    private val refreshToken: () -> Boolean,
    private val appVersion: String,
    private val osName: String,
) {
    /**
     * Null unless the trimmed url passes isHttpsUrl; a null endpoint makes every send return
     * UNAVAILABLE without touching the transport.
     */
    private val endpoint: String? = url.trim().takeIf { isHttpsUrl(it) }

    val available: Boolean get() = endpoint != null

    fun send(
        kind: ReportKind,
        title: String,
        body: String,
        dedupKey: String,
        images: List<ReportImage> = emptyList(),
    ): ReportResult {
        val url = endpoint ?: return ReportResult.UNAVAILABLE
        val cleanTitle = title.trim()
        val cleanBody = body.trim()
        // The validators trim internally, so passing the raw title and body gives the same answer
        // as the cleaned ones; the key must be 1 to 100 letters, digits or hyphens, so "crash-42"
        // passes and "crash_42" is rejected.
        if (!validTitle(title) || !validBody(body) || !DEDUP.matches(dedupKey)) {
            return ReportResult.REJECTED
        }
        if (!ReportAttach.valid(images)) return ReportResult.REJECTED
        val request = payload(kind, cleanTitle, cleanBody, dedupKey, images).toByteArray()
        // The limit applies to the UTF-8 bytes of the whole request, images and JSON included, so
        // fields that pass the checks above can still be rejected here.
        if (request.size > ReportAttach.MAX_REQUEST_BYTES) return ReportResult.REJECTED

        // A new policy is created for each send, so nothing it decides carries over between
        // reports.
        val auth = ApiAuthPolicy()
        // Each pass asks tokenProvider again, so a token stored by a successful refresh is used on
        // the next post; the loop ends only through a return.
        while (true) {
            // A null or blank token stops before any request is made.
            val token = tokenProvider()?.takeIf { it.isNotBlank() } ?: return ReportResult.NEED_LOGIN
            val headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json, text/event-stream",
                "Authorization" to "Bearer $token",
            )
            val reply = try {
                transport.post(url, headers, request)
            } catch (e: Exception) {
                // Any transport exception counts as the hub being unreachable and is not retried.
                return ReportResult.UNAVAILABLE
            }
            when (auth.onResponse(reply.status)) {
                ApiAuthAction.PROCEED -> return outcome(reply.status, reply.body)
                ApiAuthAction.RELOGIN_ONCE -> {
                    val refreshed = try {
                        // A refresh that throws is treated like one that returned false.
                        refreshToken()
                    } catch (e: Exception) {
                        false
                    }
                    if (!refreshed) return ReportResult.NEED_LOGIN
                    continue
                }
                ApiAuthAction.STOP_UNAUTHORIZED -> return ReportResult.NEED_LOGIN
                ApiAuthAction.NOTIFY_FORBIDDEN -> return ReportResult.FORBIDDEN
            }
        }
    }

    private fun payload(
        kind: ReportKind,
        title: String,
        body: String,
        dedupKey: String,
        images: List<ReportImage>,
    ): String = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", 1)
        put("method", "tools/call")
        put("params", buildJsonObject {
            put("name", "bug_report")
            put("arguments", buildJsonObject {
                put("product", PRODUCT)
                put("kind", kind.wire)
                put("dedup_key", dedupKey)
                put("title", title)
                put("body", body)
                // Version and OS are cut to 100 characters; title and body are already bounded by
                // validation.
                put("version", appVersion.take(MAX_SHORT))
                put("os", osName.take(MAX_SHORT))
                if (images.isNotEmpty()) {
                    put("images", buildJsonArray {
                        images.forEach { image ->
                            add(buildJsonObject {
                                put("mime_type", image.mimeType)
                                put("data", image.base64)
                            })
                        }
                    })
                }
            })
        })
    }.toString()

    /**
     * The hub signals a definite refusal in two different shapes: HTTP 429/400/413,
     * or HTTP 200 with `isError` and a typed `error` inside the tool payload.
     */
    private fun outcome(status: Int, raw: String): ReportResult = when (status) {
        // A 200 reply counts as sent only if the envelope has no JSON-RPC error, its result holds
        // content whose first item has a text string, that text parses as a JSON object, isError
        // is not true, and the object has a non-blank id.
        200 -> {
            val envelope = parseEnvelope(raw)
            val rpcError = envelope?.get("error")
            when {
                envelope == null -> ReportResult.UNAVAILABLE
                rpcError != null -> ReportResult.UNAVAILABLE
                else -> {
                    val result = envelope["result"] as? JsonObject ?: return ReportResult.UNAVAILABLE
                    val text = (result["content"] as? JsonArray)
                        ?.firstOrNull()
                        ?.let { it as? JsonObject }
                        ?.get("text")
                        ?.let { it as? JsonPrimitive }
                        ?.contentOrNull
                        ?: return ReportResult.UNAVAILABLE
                    // The tool's answer is JSON encoded inside the text string, so it is parsed a
                    // second time; text that is not a JSON object gives UNAVAILABLE.
                    val payload = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                        ?: return ReportResult.UNAVAILABLE
                    if ((result["isError"] as? JsonPrimitive)?.booleanOrNull == true) {
                        // For example, isError true with text {"error":"rate_limited"} gives
                        // RATE_LIMITED; an unknown or missing error code gives UNAVAILABLE.
                        when (payload["error"]?.jsonPrimitive?.contentOrNull) {
                            "rate_limited" -> ReportResult.RATE_LIMITED
                            "unauthorized" -> ReportResult.NEED_LOGIN
                            "forbidden" -> ReportResult.FORBIDDEN
                            "invalid_request" -> ReportResult.REJECTED
                            else -> ReportResult.UNAVAILABLE
                        }
                    } else {
                        // Without isError, {"id":"r1"} gives SENT, while a missing or blank id
                        // gives UNAVAILABLE.
                        val id = payload["id"]?.jsonPrimitive?.contentOrNull
                        if (id.isNullOrBlank()) ReportResult.UNAVAILABLE else ReportResult.SENT
                    }
                }
            }
        }
        429 -> ReportResult.RATE_LIMITED
        400, 413 -> ReportResult.REJECTED
        else -> ReportResult.UNAVAILABLE
    }

    private fun parseEnvelope(raw: String): JsonObject? {
        val trimmed = raw.trim()
        // A body starting with { is read as plain JSON; otherwise it is treated as an event stream
        // and the last line starting with data: is used, so "event: message" followed by "data:
        // {...}" yields the object after the prefix. A missing data line or text that is not a
        // JSON object gives null.
        val json = if (trimmed.startsWith("{")) {
            trimmed
        } else {
            trimmed.lines()
                .lastOrNull { it.startsWith("data:") }
                ?.removePrefix("data:")
                ?.trim()
        } ?: return null
        return runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull()
    }

    /**
     * Returns a fixed name, so the endpoint and the token callbacks do not appear in string
     * output.
     */
    override fun toString(): String = "ReportClient"

    companion object {
        const val PRODUCT: String = "RAG"
        /**
         * TITLE_MAX and BODY_MAX count characters after trimming, and ReportReducer also uses them
         * to cut input while the user types.
         */
        const val TITLE_MAX: Int = 200
        const val BODY_MAX: Int = 16 * 1024

        private const val MAX_SHORT = 100
        private val DEDUP = Regex("[A-Za-z0-9-]{1,100}")

        fun validTitle(title: String): Boolean = title.trim().length in 1..TITLE_MAX

        fun validBody(body: String): Boolean = body.trim().length in 1..BODY_MAX
    }
}
