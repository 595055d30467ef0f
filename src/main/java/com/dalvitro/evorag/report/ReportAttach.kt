package com.dalvitro.evorag.report

import java.util.Base64

/**
 * Pure screenshot-eligibility policy: sniff the real type from the bytes (the
 * claimed content type is untrusted), and decide whether a picked image is
 * attachable now, needs a downscale, or must be rejected. The bitmap shrink
 * itself is injected ([ImageShrinker]).
 */
object ReportAttach {

    const val MAX_READ_BYTES = 24 * 1024 * 1024
    /**
     * Limit applies to raw bytes, before base64 grows them by about 4/3.
     */
    const val MAX_IMAGE_BYTES = 1024 * 1024
    const val MAX_IMAGES = 3
    const val MAX_REQUEST_BYTES = 5 * 1024 * 1024

    val TYPES = setOf("image/png", "image/jpeg", "image/webp")

    private const val MAX_NAME = 80

    /** Detect the real type from magic bytes, or null for anything unsupported. */
    fun sniff(bytes: ByteArray): String? = when {
        // Each length check comes first so short input never indexes past its end.
        bytes.size >= 4 &&
            bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
            bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() -> "image/png"
        bytes.size >= 3 &&
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte() -> "image/jpeg"
        // RIFF sits at bytes 0-3 and WEBP at 8-11, hence the 12-byte minimum; ISO_8859_1 maps each
        // byte to one char, so the comparison is byte-exact.
        bytes.size >= 12 &&
            String(bytes, 0, 4, Charsets.ISO_8859_1) == "RIFF" &&
            String(bytes, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
        else -> null
    }

    /**
     * Decide how a picked image becomes (at most) one [ReportImage]. Within
     * budget attaches as-is; oversized PNG/JPEG/WebP is downscaled via
     * [shrinker] and must then fit and still sniff as JPEG; anything else is
     * rejected.
     */
    fun prepare(name: String, bytes: ByteArray, shrinker: ImageShrinker): AttachOutcome {
        val type = sniff(bytes) ?: return AttachOutcome.Rejected(AttachNotice.INVALID_TYPE)
        // Exactly MAX_IMAGE_BYTES still attaches unchanged with its sniffed type.
        if (bytes.size <= MAX_IMAGE_BYTES) {
            return AttachOutcome.Ready(image(name, type, bytes))
        }
        val shrunk = runCatching { shrinker.shrink(bytes) }.getOrNull()
        // Re-sniffing ensures the bytes match the declared image/jpeg, which valid later checks
        // against.
        return if (shrunk != null && shrunk.size <= MAX_IMAGE_BYTES && sniff(shrunk) == "image/jpeg") {
            AttachOutcome.Ready(image(name, "image/jpeg", shrunk))
        } else {
            AttachOutcome.Rejected(AttachNotice.TOO_LARGE)
        }
    }

    /** Checks count, per-image size, mime set, and that each declared type
     * matches its bytes. */
    fun valid(images: List<ReportImage>): Boolean {
        // An empty list passes, since all is true on no elements.
        if (images.size > MAX_IMAGES) return false
        return images.all { image ->
            val raw = runCatching { Base64.getDecoder().decode(image.base64) }.getOrNull() ?: return false
            raw.size <= MAX_IMAGE_BYTES &&
                image.mimeType in TYPES &&
                sniff(raw) == image.mimeType
        }
    }

    /**
     * Names longer than MAX_NAME characters are cut to the first 80.
     */
    private fun image(name: String, mimeType: String, bytes: ByteArray): ReportImage =
        ReportImage(
            name = name.take(MAX_NAME),
            mimeType = mimeType,
            base64 = Base64.getEncoder().encodeToString(bytes),
        )
}
