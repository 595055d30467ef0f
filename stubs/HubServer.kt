// Stands in for the report hub: the `bug_report` MCP tool called over JSON-RPC (`tools/call`) at
// /mcp/bugs on the dispatch hosts, with the bearer check against the sign-in stand-in's tokens. It
// files each report once per dedup key and answers with the report's id as the tool's text content.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class HubServer(private val provider: OidcProvider) {
    private val filed = ConcurrentHashMap<String, String>()
    private val count = AtomicInteger()

    fun handle(call: Call) {
        if (call.path != "/mcp/bugs") return call.json(404, apiError("not_found"))
        if (call.method != "POST") return call.json(405, apiError("method_not_allowed"))
        val user = provider.userFor(call.bearer) ?: return call.json(401, apiError("unauthorized"))
        if (call.body.size > MAX_REQUEST) return call.json(413, apiError("too_large", "5 MiB at most"))
        val request = runCatching { Json.parseToJsonElement(String(call.body, Charsets.UTF_8)) as? JsonObject }.getOrNull()
            ?: return call.json(200, rpcError(JsonNull, -32700, "parse error"))
        // A request without an id still gets an answer, with a null id, although JSON-RPC 2.0
        // sends no response to notifications.
        val id = request["id"] ?: JsonNull
        if (text(request["jsonrpc"]) != "2.0") return call.json(200, rpcError(id, -32600, "invalid request"))
        // Every method other than tools/call, initialize and tools/list among them, gets method
        // not found here, whereas an MCP server answers the initialize handshake and lists its
        // tools.
        if (text(request["method"]) != "tools/call") return call.json(200, rpcError(id, -32601, "method not found"))
        val params = request["params"] as? JsonObject
        if (text(params?.get("name")) != "bug_report") return call.json(200, rpcError(id, -32602, "unknown tool"))
        val args = params?.get("arguments") as? JsonObject ?: return call.json(200, rpcError(id, -32602, "arguments missing"))

        val kind = text(args["kind"])
        val title = text(args["title"])?.trim().orEmpty()
        val body = text(args["body"])?.trim().orEmpty()
        val dedup = text(args["dedup_key"]).orEmpty()
        val images = (args["images"] ?: JsonArray(emptyList())) as? JsonArray
        val mimes = images?.map { image ->
            val o = image as? JsonObject
            val mime = text(o?.get("mime_type"))
            val bytes = runCatching { Base64.getDecoder().decode(text(o?.get("data"))) }.getOrNull()
            mime?.takeIf { it in IMAGE_TYPES && bytes != null && bytes.size in 1..MAX_IMAGE }
        }
        val problem = when {
            text(args["product"]).isNullOrBlank() -> "product is required"
            kind !in KINDS -> "kind must be bug or improvement"
            title.length !in 1..200 -> "title must have 1 to 200 characters"
            body.length !in 1..16 * 1024 -> "body must have 1 to 16384 characters"
            !DEDUP.matches(dedup) -> "dedup_key is malformed"
            mimes == null || mimes.size > 3 || null in mimes -> "at most 3 PNG, JPEG or WebP images of 1 MiB each"
            else -> null
        }
        if (problem != null) return call.json(200, toolResult(id, buildJsonObject { put("error", "invalid_request"); put("message", problem) }, true))

        // A report already filed under this user's dedup key is answered with its id again.
        var created = false
        val reportId = filed.computeIfAbsent("${user.login}/$dedup") { created = true; "R-${count.incrementAndGet()}" }
        if (created) {
            val attached = mimes!!.size.let { if (it == 0) "no images" else if (it == 1) "1 image" else "$it images" }
            StandIns.note("[hub] report $reportId filed: $kind ${JsonPrimitive(title)} ($attached) body ${JsonPrimitive(body)}")
        }
        call.json(200, toolResult(id, buildJsonObject { put("id", reportId); put("status", if (created) "filed" else "duplicate") }, false))
    }

    private fun toolResult(id: JsonElement, payload: JsonObject, isError: Boolean) = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        put("result", buildJsonObject {
            put("content", JsonArray(listOf(buildJsonObject { put("type", "text"); put("text", payload.toString()) })))
            put("isError", isError)
        })
    }

    private fun rpcError(id: JsonElement, code: Int, message: String) = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        put("error", buildJsonObject { put("code", code); put("message", message) })
    }

    private fun text(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    companion object {
        /** The report hub hosts the app names (MainActivity and BuildConfig). */
        val HOSTS = setOf("alpha-dispatch.example", "dispatch-dev.example")

        private val KINDS = setOf("bug", "improvement")
        private val IMAGE_TYPES = setOf("image/png", "image/jpeg", "image/webp")
        private val DEDUP = Regex("[A-Za-z0-9-]{1,100}")
        private const val MAX_IMAGE = 1024 * 1024
        private const val MAX_REQUEST = 5 * 1024 * 1024
    }
}
