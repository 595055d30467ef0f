package com.dalvitro.evorag.auth

import java.io.ByteArrayOutputStream
import java.io.InputStream

// 8 KiB chunks: big enough that the cap, not the per-read count, bounds memory.
private const val CHUNK = 8 * 1024

/**
 * The full stream, or `null` if it has MORE than [max] bytes — without ever
 * holding more than one chunk beyond what has been read. A declared
 * `Content-Length` can be absent or a lie, so the cap has to be enforced on the
 * bytes actually arriving, not on a header. Reads one byte past [max] to tell
 * "exactly at the limit" (allowed) from "over" (rejected) without buffering the
 * excess.
 */
fun InputStream.readAtMost(max: Int): ByteArray? {
    val out = ByteArrayOutputStream()
    val chunk = ByteArray(CHUNK)
    var total = 0
    while (true) {
        val n = read(chunk, 0, minOf(chunk.size, max + 1 - total))
        if (n < 0) return out.toByteArray()
        total += n
        if (total > max) return null
        out.write(chunk, 0, n)
    }
}
