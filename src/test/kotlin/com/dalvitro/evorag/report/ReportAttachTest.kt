/*
 * Checks how report image attachments are prepared and validated. The type is taken from the
 * leading bytes, never from the name. An image over MAX_IMAGE_BYTES is passed to a shrinker, whose
 * answer must be a JPEG within the limit. valid checks a finished list for count, declared type,
 * size and base64 content, and a counting fake shrinker shows which paths reach it.
 */
package com.dalvitro.evorag.report

import com.dalvitro.evorag.report.ReportAttach.MAX_IMAGE_BYTES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class ReportAttachTest {
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D)
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte())
    private val webp = "RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray(Charsets.ISO_8859_1)

    /** Answers [result] (or throws) and counts its calls. */
    private class Shrinker(val result: () -> ByteArray?) : ImageShrinker {
        var calls = 0
        // calls is incremented only after result() returns, so a shrinker that throws is not
        // counted.
        override fun shrink(bytes: ByteArray): ByteArray? = result().also { calls++ }
    }

    private fun image(mime: String, bytes: ByteArray) = ReportImage("i", mime, Base64.getEncoder().encodeToString(bytes))

    @Test
    fun theTypeIsSniffedFromTheBytes() {
        assertEquals(listOf("image/png", "image/jpeg", "image/webp"), listOf(png, jpeg, webp).map(ReportAttach::sniff))
        // GIF bytes and cut-down copies of the PNG and WebP bytes are not recognised, so sniff
        // needs each whole signature.
        for (other in listOf("GIF89a".toByteArray(), png.copyOf(3), webp.copyOf(11))) assertNull(ReportAttach.sniff(other))
        // The name plays no part: a PNG named .jpg stays a PNG.
        assertEquals("image/png", (ReportAttach.prepare("shot.jpg", png, Shrinker { null }) as AttachOutcome.Ready).image.mimeType)
    }

    @Test
    fun largeImagesAreShrunkAndMustComeBackAsSmallJpeg() {
        // copyOf pads with zeros, so big keeps the PNG start and is exactly one byte over the
        // limit.
        val big = png.copyOf(MAX_IMAGE_BYTES + 1)
        val shrinker = Shrinker { jpeg.copyOf(1000) }
        val ready = ReportAttach.prepare("x".repeat(100), big, shrinker) as AttachOutcome.Ready
        // One shrink call, the stored image is the 1000-byte JPEG, and the 100-character name is
        // cut to 80.
        assertEquals(listOf(1, 1000, 80), listOf(shrinker.calls, Base64.getDecoder().decode(ready.image.base64).size, ready.image.name.length))
        assertEquals("image/jpeg", ready.image.mimeType)
        // Exactly the limit, or no image at all, never reaches the shrinker.
        assertTrue(ReportAttach.prepare("e", webp.copyOf(MAX_IMAGE_BYTES), shrinker) is AttachOutcome.Ready)
        // Five million zero bytes are rejected as INVALID_TYPE without reaching the shrinker, so
        // the type check runs before the size check.
        assertEquals(AttachNotice.INVALID_TYPE, (ReportAttach.prepare("t", ByteArray(5_000_000), shrinker) as AttachOutcome.Rejected).notice)
        assertEquals(1, shrinker.calls)
        // A null answer, a thrown error, a non-JPEG result or an over-limit JPEG all end as
        // TOO_LARGE.
        for (failing in listOf(Shrinker { null }, Shrinker { error("decode") }, Shrinker { png.copyOf(10) }, Shrinker { jpeg.copyOf(MAX_IMAGE_BYTES + 1) })) {
            assertEquals(AttachNotice.TOO_LARGE, (ReportAttach.prepare("b", big, failing) as AttachOutcome.Rejected).notice)
        }
    }

    @Test
    fun validChecksCountSizeTypeAndContent() {
        assertTrue(ReportAttach.valid(emptyList()))
        assertTrue(ReportAttach.valid(List(3) { image("image/png", png) }))
        // Each bad image fails one rule: its declared type differs from its bytes, its type is
        // unsupported, it is one byte over the limit, or its data is not base64.
        val bad = listOf(
            image("image/jpeg", png), image("image/gif", "GIF89a".toByteArray()), image("image/png", png.copyOf(MAX_IMAGE_BYTES + 1)),
            ReportImage("i", "image/png", "not base64!"),
        )
        for (image in bad) assertFalse(ReportAttach.valid(listOf(image)))
        // Three images pass, as above, but a fourth makes the list invalid.
        assertFalse(ReportAttach.valid(List(4) { image("image/png", png) }))
    }
}
