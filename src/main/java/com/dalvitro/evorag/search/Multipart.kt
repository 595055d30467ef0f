package com.dalvitro.evorag.search

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64

/**
 * `multipart/form-data` boundary + part-header line helpers. Encodes
 * the document title (a regular text field) and the document bytes
 * (a binary file field) into one HTTP body.
 */
object Multipart {

    /** 18 random bytes, URL-safe Base64 without padding. */
    fun newBoundary(): String {
        val bytes = ByteArray(18).also { SecureRandom().nextBytes(it) }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        return "evorag-$token"
    }

    /**
     * Strip path separators + control characters + double-quote that would
     * escape the form-data filename header. The wire never sees user-provided
     * paths — only a MIME-safe filename.
     */
    fun safeFileName(name: String): String {
        // Strip path separators (POSIX + Windows) first so we don't keep
        // partial paths like `/etc/passwd`.
        val slash = name.substringAfterLast('/')
        val both = slash.substringAfterLast('\\')
        return buildString(both.length) {
            for (c in both) {
                // Disallow ASCII control characters (< 0x20), DEL (0x7F), the
                // backslash, and the double-quote that would close the
                // form-data filename.
                val bad = c < ' ' || c == '"' || c == '\\' || c == '\u007F'
                if (!bad) append(c)
            }
        }.trim().ifEmpty { "upload" }
    }

    /**
     * Build the full multipart body.
     *
     * Layout:
     *   --<b>\r\n
     *   Content-Disposition: form-data; name="title"\r\n\r\n
     *   <title>\r\n
     *   --<b>\r\n
     *   Content-Disposition: form-data; name="file"; filename="<safe>"\r\n
     *   Content-Type: application/octet-stream\r\n\r\n
     *   <bytes>\r\n
     *   --<b>--\r\n
     */
    fun build(
        boundary: String,
        title: String,
        fileName: String,
        bytes: ByteArray,
    ): ByteArray {
        val out = ByteArrayOutputStream(bytes.size + 512)
        fun writeUtf8(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
        writeUtf8("--$boundary\r\n")
        writeUtf8("Content-Disposition: form-data; name=\"title\"\r\n\r\n")
        writeUtf8(title)
        writeUtf8("\r\n--$boundary\r\n")
        writeUtf8(
            "Content-Disposition: form-data; name=\"file\"; " +
                "filename=\"${safeFileName(fileName)}\"\r\n",
        )
        writeUtf8("Content-Type: application/octet-stream\r\n\r\n")
        out.write(bytes)
        writeUtf8("\r\n--$boundary--\r\n")
        return out.toByteArray()
    }
}
