/*
 * Exercises HttpUpdateDeps against an HttpURLConnection whose status, body and declared length
 * come from an Answer. fetch returns small bodies or NotFound within maxSmallBytes, download
 * writes one APK into the given folder within maxFileBytes, sha256File hashes it, and remove
 * deletes only direct children of that folder. The caps are set to 16 and 32 bytes so a tiny body
 * can cross them.
 */
package com.dalvitro.evorag.update

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpUpdateDepsTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A server answer: [status], [body], and the declared length (-1: none sent). */
    private class Answer(val status: Int, val body: ByteArray = ByteArray(0), val declared: Long = body.size.toLong())

    /**
     * opener replaces the real connection, and connect and disconnect do nothing, so no socket is
     * opened.
     */
    private fun deps(dir: File, answer: Answer, maxSmall: Int = 16, maxFile: Long = 32) = HttpUpdateDeps(
        dir,
        opener = { url ->
            object : HttpURLConnection(URL(url)) {
                override fun getResponseCode() = answer.status
                override fun getContentLengthLong() = answer.declared
                override fun getInputStream(): InputStream = answer.body.inputStream()
                override fun connect() = Unit
                override fun disconnect() = Unit
                override fun usingProxy() = false
            }
        },
        maxSmallBytes = maxSmall,
        maxFileBytes = maxFile,
    )

    /**
     * Passes only on IOException. Any other exception escapes and fails the test.
     */
    private fun assertFails(what: String, block: () -> Unit) {
        try { block(); fail("$what should fail") } catch (_: IOException) { }
    }

    @Test
    fun smallFetchesAreCapped() {
        val dir = tmp.newFolder("updates")
        // 16 bytes meets the 16-byte cap and 17 exceeds it. 404 maps to NotFound, 500 throws
        // IOException, and a plain http URL is refused with IllegalArgumentException.
        assertArrayEquals(ByteArray(16) { 1 }, (deps(dir, Answer(200, ByteArray(16) { 1 })).fetch(URL_V) as FetchResult.Ok).bytes)
        assertEquals(FetchResult.NotFound, deps(dir, Answer(404)).fetch(URL_V))
        assertFails("over the cap") { deps(dir, Answer(200, ByteArray(17))).fetch(URL_V) }
        assertFails("another status") { deps(dir, Answer(500)).fetch(URL_V) }
        try { deps(dir, Answer(200)).fetch("http://u.example/version"); fail("http") } catch (_: IllegalArgumentException) { }
    }

    @Test
    fun downloadKeepsOnlyAWholeFileWithinTheCap() {
        // The folder is not created beforehand, yet the download succeeds into it.
        val dir = File(tmp.root, "updates")
        // Declared -1 sends no length, so the 32-byte cap is checked only while streaming. The
        // saved name is APK_NAME, not the URL's file name.
        val path = deps(dir, Answer(200, ByteArray(32) { 7 }, declared = -1)).download(URL_APK)
        assertEquals(File(dir, HttpUpdateDeps.APK_NAME).path, path)
        assertEquals(ReleaseSign.sha256Hex(ByteArray(32) { 7 }), deps(dir, Answer(200)).sha256File(path))

        // Deletes the earlier APK, then expects an IOException and an empty folder, so a refused
        // download leaves no partial file.
        fun refused(what: String, answer: Answer) {
            File(dir, HttpUpdateDeps.APK_NAME).delete()
            assertFails(what) { deps(dir, answer).download(URL_APK) }
            assertEquals("$what leaves nothing", emptyList<String>(), dir.list()!!.toList())
        }
        refused("declared too large", Answer(200, ByteArray(33)))
        refused("streamed too large", Answer(200, ByteArray(33), declared = -1))
        // A short body (10 of 20 declared bytes) and an empty body are refused like oversized
        // ones.
        refused("shorter than declared", Answer(200, ByteArray(10), declared = 20))
        refused("empty", Answer(200, declared = -1))
        refused("not found", Answer(404))
    }

    @Test
    fun removeOnlyInsideItsFolder() {
        val dir = tmp.newFolder("updates")
        val inside = File(dir, "evo-rag-update.apk").apply { writeText("apk") }
        val nested = File(tmp.newFolder("updates", "sub"), "kept.apk").apply { writeText("x") }
        val outside = tmp.newFile("other.apk")
        val deps = deps(dir, Answer(200))
        deps.remove(outside.path)
        deps.remove(nested.path)
        // A ".." escape and a file in a subfolder are left alone. sub/../evo-rag-update.apk
        // resolves back into the folder and is deleted.
        deps.remove(File(dir, "../other.apk").path)
        assertTrue(outside.isFile && nested.isFile)
        deps.remove(File(dir, "sub/../evo-rag-update.apk").path)
        assertFalse(inside.exists())
    }

    private companion object {
        const val URL_V = "https://u.example/version"
        const val URL_APK = "https://u.example/evo-rag-1.0.0.apk"
    }
}
