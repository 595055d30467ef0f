/*
 * Downloads update data over HTTPS: fetch returns a small body capped at maxSmallBytes, download
 * streams an APK into a fixed file in dir, and sha256File hashes a file in chunks. Both network
 * paths go through connect, which rejects non-https URLs and disables redirects, and they
 * disconnect in a finally block. Downloads land in a ".part" file that is renamed onto APK_NAME
 * only after the size checks pass.
 */
package com.dalvitro.evorag.update

import com.dalvitro.evorag.auth.readAtMost
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest

/** Production [UpdateDeps]: HTTPS-only downloads + on-device SHA-256 + the single-APK cache. */
internal class HttpUpdateDeps(
    private val dir: File,
    private val opener: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection },
    private val maxSmallBytes: Int = MAX_SMALL_BYTES,
    private val maxFileBytes: Long = MAX_FILE_BYTES,
) : UpdateDeps {

    // Maps 200 to the body, 404 to NotFound, and every other status, including redirects, to an
    // IOException.
    override fun fetch(url: String): FetchResult {
        val c = connect(url)
        try {
            return when (val code = c.responseCode) {
                200 -> {
                    val body =
                        c.inputStream.use { it.readAtMost(maxSmallBytes) }
                            ?: throw IOException("too large")
                    FetchResult.Ok(body)
                }
                404 -> FetchResult.NotFound
                else -> throw IOException("status $code")
            }
        } finally {
            c.disconnect()
        }
    }

    // Returns the APK path; when the cached file matches the declared length, the body is not
    // read.
    override fun download(url: String): String {
        if (!dir.isDirectory && !dir.mkdirs()) error("update dir")
        val target = File(dir, APK_NAME)
        val part = File(dir, "$APK_NAME.part")
        val c = connect(url)
        try {
            if (c.responseCode != 200) throw IOException("status ${c.responseCode}")
            val declared = c.contentLengthLong
            // An unknown length arrives as -1 and passes here; copyLimited then enforces the cap
            // while streaming.
            if (declared > maxFileBytes) throw IOException("too large")
            // Reuse the cached APK only when its length matches the declared length.
            if (declared > 0 && target.isFile && target.length() == declared) return target.path

            part.delete() // Never resume a `.part`.
            try {
                val written = copyLimited(c, part)
                // With a declared length of 1000 and 999 bytes written, this throws; with no
                // declared length, only an empty body is rejected.
                if (written == 0L || (declared > 0 && written != declared)) throw IOException("incomplete")
                target.delete()
                if (!part.renameTo(target)) throw IOException("rename")
            } catch (e: IOException) {
                // After any failure, no partial file is left for a later call.
                part.delete()
                throw e
            }
            return target.path
        } finally {
            c.disconnect()
        }
    }

    /** Copies the response body into [part], failing once it exceeds [maxFileBytes]; returns the byte count. */
    private fun copyLimited(c: HttpURLConnection, part: File): Long =
        c.inputStream.use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(CHUNK)
                var total = 0L
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    total += n
                    // Checked before writing, so the part file never exceeds maxFileBytes.
                    if (total > maxFileBytes) throw IOException("too large")
                    out.write(buf, 0, n)
                }
                total
            }
        }

    override fun sha256File(path: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        File(path).inputStream().use { input ->
            val buf = ByteArray(CHUNK)
            while (true) {
                val n = input.read(buf); if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return ReleaseSign.hex(md.digest())
    }

    override fun remove(path: String) {
        val f = File(path)
        // Deletes only a file whose direct parent is the update directory; other paths are
        // silently ignored.
        if (f.parentFile?.canonicalPath == dir.canonicalPath) f.delete()
    }

    /** Deletes every file in the update directory. */
    fun clear() {
        // listFiles returns null when the directory does not exist, so nothing happens then.
        dir.listFiles()?.forEach { it.delete() }
    }

    private fun connect(url: String): HttpURLConnection {
        // A non-https URL throws IllegalArgumentException before any connection is opened.
        require(URI(url).scheme == "https") { "https only" }
        return (opener(url)).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            // With redirects off, a 3xx reply reaches the status checks and fails there.
            instanceFollowRedirects = false
        }
    }

    companion object {
        const val APK_NAME = "evo-rag-update.apk"
        private const val TIMEOUT_MS = 20_000
        private const val CHUNK = 16 * 1024

        /** Size caps for small fetched bodies and for downloaded files. */
        const val MAX_SMALL_BYTES = 64 * 1024
        const val MAX_FILE_BYTES = 300L * 1024 * 1024
    }
}
