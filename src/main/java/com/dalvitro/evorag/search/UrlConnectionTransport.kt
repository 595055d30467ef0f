package com.dalvitro.evorag.search

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** 실 HTTP 구현(I/O) — HttpTransport 계약을 java.net.HttpURLConnection으로 충족. */
object UrlConnectionTransport : HttpTransport {
    private const val TIMEOUT_MS = 15_000
    // 업로드는 파일 본문을 싣는다 — 본문이 있을 때만 넉넉한 타임아웃. GET 등 본문 없는 요청은 15초.
    private const val UPLOAD_TIMEOUT_MS = 120_000
    private const val CHUNK_BYTES = 16 * 1024   // 진행률을 세밀히 내기 위한 write 청크

    override fun get(url: String, headers: Map<String, String>): HttpReply =
        exchange(url, "GET", headers, null)

    override fun post(url: String, headers: Map<String, String>, body: ByteArray): HttpReply =
        exchange(url, "POST", headers, body)

    override fun postStreaming(url: String, headers: Map<String, String>, body: ByteArray,
                               onProgress: (Long, Long) -> Unit): HttpReply =
        exchange(url, "POST", headers, body, onProgress)

    override fun delete(url: String, headers: Map<String, String>): HttpReply =
        exchange(url, "DELETE", headers, null)

    private fun exchange(url: String, method: String, headers: Map<String, String>,
                         body: ByteArray?, onProgress: (Long, Long) -> Unit = { _, _ -> }): HttpReply {
        val uri = URI(url)
        // Only https URLs are accepted; any other scheme throws IllegalArgumentException before a
        // connection is opened.
        require(uri.scheme == "https") { "https only" }
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                // 업로드(본문 있음)는 본문 전송이 길어 read 타임아웃을 넉넉히.
                readTimeout = if (body != null) UPLOAD_TIMEOUT_MS else TIMEOUT_MS
                // Redirects are not followed, so a 3xx reply comes back with its own code and body
                // text.
                instanceFollowRedirects = false
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) {
                    doOutput = true
                    // fixed-length: 본문 크기를 알고 있으므로 청크 전송 없이 보낸다. write 청크 단위로 전송 진행을
                    // onProgress(sent,total)로 콜백.
                    setFixedLengthStreamingMode(body.size)
                    outputStream.use { os ->
                        var offset = 0
                        // An empty body writes nothing, so onProgress is never called for it.
                        while (offset < body.size) {
                            // The last chunk is the remainder: a 40960-byte body writes 16384,
                            // 16384 and 8192 bytes and reports 16384, 32768 and 40960 of 40960.
                            val len = minOf(CHUNK_BYTES, body.size - offset)
                            os.write(body, offset, len)
                            offset += len
                            onProgress(offset.toLong(), body.size.toLong())
                        }
                    }
                }
            }
            val code = conn.responseCode
            // Non-2xx replies read errorStream, which can be null; the reply text is then an empty
            // string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            return HttpReply(code, text)
        } finally {
            // Runs even when the write or the response read throws.
            conn.disconnect()
        }
    }
}
