/*
 * Checks the multipart helpers. safeFileName keeps only the last path segment and strips quotes
 * and control characters, falling back to "upload" when nothing is left. build writes the title
 * part and then the file part in an exact CRLF layout.
 */
package com.dalvitro.evorag.search

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MultipartTest {
    @Test
    fun safeFileNameKeepsOnlyAPlainName() {
        assertEquals("passwd", Multipart.safeFileName("/etc/passwd"))
        assertEquals("report.pdf", Multipart.safeFileName("C:\\docs\\report.pdf"))
        // The quote, NUL, CR, LF and DEL are removed and outer spaces trimmed, while the inner
        // space stays.
        assertEquals("ab c.txt", Multipart.safeFileName(" a\"b\u0000\r\n c\u007F.txt "))
        // Letters outside ASCII are kept.
        assertEquals("Über ünd.md", Multipart.safeFileName("Über ünd.md"))
        assertEquals("upload", Multipart.safeFileName("dir/"))
        assertEquals("upload", Multipart.safeFileName("\"\t\""))
    }

    @Test
    fun bodyHasTheTitlePartThenTheFilePart() {
        // The file bytes include CR and LF, which shows the content is copied raw and not
        // reinterpreted as part of the framing.
        val bytes = byteArrayOf(0, -1, 13, 10, 65)
        // The file name goes through safeFileName, so "../x\"y.md" appears as "xy.md".
        val body = Multipart.build("B", "Pond guide", "../x\"y.md", bytes)
        val head = "--B\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nPond guide\r\n" +
            "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"xy.md\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val tail = "\r\n--B--\r\n"
        assertArrayEquals(head.toByteArray() + bytes + tail.toByteArray(), body)
    }
}
