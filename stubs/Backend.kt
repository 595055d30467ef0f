// Stands in for the document backend (rag-api) behind every API host the app names: the bearer check
// against the sign-in stand-in's tokens, /api/ping, /api/me (403 account_pending while the account
// waits for approval), /api/search over the text of the uploaded documents with cursor paging and
// coverage, /api/documents list / multipart upload / delete, and /api/devices register / unregister.
// Documents and device tokens are kept per user.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal class Backend(private val provider: OidcProvider) {
    private class Chunk(val ordinal: Int, val heading: String?, val page: Int, val text: String)
    private class Doc(val seq: Long, val title: String, val fileName: String, val hash: String, val indexedAt: String, val chunks: List<Chunk>) {
        val id = "doc-$seq"
    }
    private class Account {
        val docs = mutableListOf<Doc>()
        val devices = mutableMapOf<String, String>()
        @Volatile var pending = false
    }
    private class Part(val headers: String, val bytes: ByteArray)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val seq = AtomicLong()

    private fun account(user: OidcProvider.User) = accounts.computeIfAbsent(user.login) { Account() }

    fun setPending(user: OidcProvider.User, pending: Boolean) {
        account(user).pending = pending
        StandIns.note("[backend] account ${user.login} ${if (pending) "waits for approval" else "approved"}")
    }

    fun handle(call: Call) {
        val path = call.path
        if (path == "/api/ping" && call.method == "GET") return call.json(200, buildJsonObject { put("status", "ok") })
        if (!path.startsWith("/api/")) return call.json(404, apiError("not_found"))
        val user = provider.userFor(call.bearer) ?: return call.json(
            401, apiError("unauthorized", "missing, unknown or expired access token"),
            mapOf("WWW-Authenticate" to "Bearer error=\"invalid_token\""),
        )
        val account = account(user)
        // Device registration stays open to a pending account; document access does not.
        if (path == "/api/devices" || path == "/api/devices/unregister") return devices(call, user, account)
        if (account.pending) return call.json(403, apiError("account_pending", "This account is waiting for approval."))
        when {
            path == "/api/me" && call.method == "GET" -> call.json(200, buildJsonObject {
                put("displayName", user.name)
                put("username", user.login)
                put("email", user.email)
                put("groups", strings(*user.groups.toTypedArray()))
                put("realm", user.realm)
            })
            path == "/api/search" && call.method == "GET" -> search(call, account)
            path == "/api/documents" && call.method == "GET" -> list(call, account)
            path == "/api/documents" && call.method == "POST" -> upload(call, account)
            path.startsWith("/api/documents/") && call.method == "DELETE" -> delete(call, account)
            else -> call.json(404, apiError("not_found"))
        }
    }

    private fun search(call: Call, account: Account) {
        val p = call.query ?: return call.json(400, apiError("bad_request", "a parameter repeats or is badly escaped"))
        val text = p["q"]?.trim().orEmpty()
        val terms = text.lowercase().split(NON_WORD).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return call.json(400, apiError("missing_query", "q is required"))
        val limit = p["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: DEFAULT_LIMIT
        val offset = p["cursor"]?.let { c -> c.toIntOrNull()?.takeIf { it >= 0 } ?: return call.json(400, apiError("bad_cursor")) } ?: 0
        // Every chunk holding all the terms, best first; at most MAX_EVIDENCE are kept.
        val found = synchronized(account) { account.docs.toList() }.flatMap { doc ->
            doc.chunks.mapNotNull { chunk ->
                val hay = ((chunk.heading ?: "") + "\n" + chunk.text).lowercase()
                val counts = terms.map { t -> hay.split(t).size - 1 }
                if (counts.any { it == 0 }) null else Triple(doc, chunk, counts.sum().toDouble())
            }
        }.sortedWith(compareByDescending<Triple<Doc, Chunk, Double>> { it.third }.thenBy { it.first.seq }.thenBy { it.second.ordinal })
        val kept = found.take(MAX_EVIDENCE)
        val page = kept.drop(offset).take(limit)
        val shown = (offset + page.size).coerceAtMost(kept.size)
        val more = shown < kept.size
        val cut = found.size > kept.size
        call.json(200, buildJsonObject {
            put("hits", JsonArray(page.map { (doc, chunk, score) ->
                buildJsonObject {
                    put("documentId", doc.id)
                    put("documentTitle", doc.title)
                    put("chunkOrdinal", chunk.ordinal)
                    put("text", chunk.text)
                    chunk.heading?.let { put("heading", it) }
                    put("page", chunk.page)
                    put("score", score)
                }
            }))
            put("coverage", buildJsonObject {
                put("truncated", more || cut)
                put("evidenceCount", shown)
                put("cutoffReason", if (more) "page_limit" else if (cut) "evidence_limit" else null)
                put("scanExhausted", true)
                put("nextCursor", if (more) shown.toString() else null)
            })
        })
    }

    private fun list(call: Call, account: Account) {
        val p = call.query ?: return call.json(400, apiError("bad_request", "a parameter repeats or is badly escaped"))
        val limit = p["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: DEFAULT_LIMIT
        val before = p["cursor"]?.let { it.toLongOrNull() ?: return call.json(400, apiError("bad_cursor")) }
        // Newest first; the cursor is the sequence number of the last document handed out.
        val rest = synchronized(account) { account.docs.sortedByDescending { it.seq } }.filter { before == null || it.seq < before }
        val page = rest.take(limit)
        call.json(200, buildJsonObject {
            put("documents", JsonArray(page.map(::json)))
            put("nextCursor", if (rest.size > limit) page.last().seq.toString() else null)
        })
    }

    private fun upload(call: Call, account: Account) {
        val boundary = BOUNDARY.find(call.header("Content-Type").orEmpty())?.groupValues?.get(1)
            ?: return call.json(400, apiError("bad_request", "multipart/form-data with a boundary is expected"))
        if (call.body.size > MAX_BYTES + 64 * 1024) return call.json(413, apiError("too_large", "20 MiB at most"))
        val parts = multipart(call.body, boundary) ?: return call.json(400, apiError("bad_request", "malformed multipart body"))
        val file = parts["file"] ?: return call.json(400, apiError("missing_file", "the file part is missing"))
        if (file.bytes.isEmpty()) return call.json(400, apiError("empty_file", "the file is empty"))
        if (file.bytes.size > MAX_BYTES) return call.json(413, apiError("too_large", "20 MiB at most"))
        val fileName = FILENAME.find(file.headers)?.groupValues?.get(1)
            ?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8).substringAfterLast('/').trim() }
            ?.ifEmpty { null } ?: "upload"
        val title = parts["title"]?.let { String(it.bytes, Charsets.UTF_8).trim() }?.ifEmpty { null } ?: fileName
        val hash = sha256Hex(file.bytes)
        synchronized(account) {
            // The same content again is the document already held.
            account.docs.firstOrNull { it.hash == hash }?.let { return call.json(200, json(it)) }
            val text = if (formatOf(fileName).startsWith("text/")) String(file.bytes, Charsets.UTF_8) else ""
            val doc = Doc(seq.incrementAndGet(), title, fileName, hash, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), chunks(text))
            account.docs += doc
            StandIns.note("[backend] stored document \"$title\" (${doc.id})")
            call.json(201, json(doc))
        }
    }

    private fun delete(call: Call, account: Account) {
        val id = params("id=" + call.path.removePrefix("/api/documents/").replace("+", "%2B"))?.get("id").orEmpty()
        val removed = synchronized(account) { account.docs.removeIf { it.id == id } }
        if (!removed) return call.json(404, apiError("not_found", "no such document"))
        StandIns.note("[backend] deleted $id")
        call.send(204)
    }

    private fun devices(call: Call, user: OidcProvider.User, account: Account) {
        if (call.method != "POST") return call.json(405, apiError("method_not_allowed"))
        val body = runCatching { Json.parseToJsonElement(String(call.body, Charsets.UTF_8)) as? JsonObject }.getOrNull()
        fun field(name: String) = runCatching { body?.get(name)?.jsonPrimitive?.contentOrNull }.getOrNull()
        val token = field("token")?.takeIf { it.isNotBlank() && it.length <= 4096 }
            ?: return call.json(400, apiError("bad_request", "token is required"))
        if (call.path == "/api/devices/unregister") {
            if (synchronized(account) { account.devices.remove(token) } != null) {
                StandIns.note("[backend] device token $token removed")
            }
            return call.send(204)
        }
        val platform = field("platform")?.takeIf { it.isNotBlank() } ?: return call.json(400, apiError("bad_request", "platform is required"))
        val record = "$platform, ${field("appVersion") ?: "unknown version"}"
        // A device token belongs to one signed-in user at a time.
        accounts.values.filter { it !== account }.forEach { other -> synchronized(other) { other.devices.remove(token) } }
        if (synchronized(account) { account.devices.put(token, record) } != record) {
            StandIns.note("[backend] device token $token registered for ${user.login} ($record)")
        }
        call.send(204)
    }

    private fun json(doc: Doc): JsonObject = buildJsonObject {
        put("documentId", doc.id)
        put("title", doc.title)
        put("sourceType", "upload")
        put("sourceRef", doc.fileName)
        put("format", formatOf(doc.fileName))
        put("status", "indexed")
        put("indexedAt", doc.indexedAt)
    }

    /** Paragraphs (split at blank lines) under the latest Markdown heading; a form feed starts a new page. */
    private fun chunks(text: String): List<Chunk> {
        val out = mutableListOf<Chunk>()
        var heading: String? = null
        text.replace("\r\n", "\n").split('\u000C').forEachIndexed { index, pageText ->
            val para = StringBuilder()
            fun flush() {
                if (para.isNotBlank()) out += Chunk(out.size, heading, index + 1, para.toString().trim())
                para.clear()
            }
            for (line in pageText.lines().map { it.trim() }) {
                val h = HEADING.matchEntire(line)
                when {
                    h != null -> { flush(); heading = h.groupValues[1] }
                    line.isEmpty() -> flush()
                    else -> para.append(line).append(' ')
                }
            }
            flush()
        }
        return out
    }

    /** The parts of a multipart/form-data body by name, or null when it is malformed. */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Part>? {
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        if (!text.startsWith(delimiter)) return null
        val out = LinkedHashMap<String, Part>()
        for (segment in text.removePrefix(delimiter).split("\r\n$delimiter")) {
            if (segment.startsWith("--")) return out
            val raw = segment.removePrefix("\r\n")
            val split = raw.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return null
            val headers = raw.substring(0, split)
            val name = NAME.find(headers)?.groupValues?.get(1) ?: return null
            if (out.put(name, Part(headers, raw.substring(split + 4).toByteArray(Charsets.ISO_8859_1))) != null) return null
        }
        return null
    }

    companion object {
        /** Every rag-api host the app names (MainActivity, AppServices, BuildAuthSource, BuildConfig). */
        val HOSTS = setOf(
            "alpha-search.example", "beta-search.example", "org-rag-dev.example", "personal-rag-dev.example",
            "org-api.example", "personal-api.example",
        )

        private const val DEFAULT_LIMIT = 20
        private const val MAX_EVIDENCE = 100
        private const val MAX_BYTES = 20 * 1024 * 1024
        private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
        private val HEADING = Regex("#{1,6}\\s+(.+)")
        private val BOUNDARY = Regex("boundary=\"?([^\";]+)\"?")
        private val NAME = Regex("[;\\s]name=\"([^\"]*)\"")
        private val FILENAME = Regex("filename=\"([^\"]*)\"")

        /** The document format from the file name's extension. */
        private fun formatOf(fileName: String): String = when (fileName.substringAfterLast('.', "").lowercase()) {
            "md", "markdown" -> "text/markdown"
            "txt", "text" -> "text/plain"
            "pdf" -> "application/pdf"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            else -> "application/octet-stream"
        }
    }
}
