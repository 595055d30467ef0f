package com.dalvitro.evorag.search

import java.io.IOException

/** Small HTTP seam so tests can feed canned bodies.
 * GET for search/me; multipart POST (with upload-progress callback) for documents.
 *
 * The default post/delete bodies throw an IOException ("unsupported"), so a
 * transport that does not override them never sends a state-changing request.
 */
interface HttpTransport {
    /**
     * postStreaming falls back here, so overriding only post still uploads, just without progress.
     */
    fun post(url: String, headers: Map<String, String>, body: ByteArray): HttpReply =
        throw IOException("post unsupported")
    /** Streaming upload reporting bytes-sent progress. Default = one-shot post with
     * no progress. */
    fun postStreaming(
        url: String, headers: Map<String, String>, body: ByteArray,
        onProgress: (sent: Long, total: Long) -> Unit,
    ): HttpReply = post(url, headers, body)
    fun delete(url: String, headers: Map<String, String>): HttpReply =
        throw IOException("delete unsupported")
    /**
     * The only abstract member: every transport must implement GET.
     */
    fun get(url: String, headers: Map<String, String>): HttpReply
}
