package com.dalvitro.evorag.update

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.text.Regex

/**
 * Pure, Android-free release-integrity helpers.
 *
 * `SHA256SUMS` is trusted only when its ECDSA/SHA-256 signature verifies against a public key
 * pinned inside the app; file hashes are then looked up in it.
 */
object ReleaseSign {

    /**
     * Release-signing public keys (base64 X.509 SubjectPublicKeyInfo) trusted for update
     * verification. A signature from any of them is accepted, so several keys may be listed.
     */
    val PUBLIC_KEYS_B64: List<String> = listOf(
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9rNlbSeYsNnLV84krJYs+kdrZkJe" +
            "3kS817YB2DYC0F3naFLjTgO9k/7OIa1jPX2WNjdsWuDN52l7vAPU4z2nRQ==",
    )

    /**
     * True when [sigB64] (base64 DER ECDSA) is a valid SHA-256/ECDSA signature over [sums] made by
     * **any** of [publicKeysB64] (tried in order). Failure — missing, malformed, wrong key, or a
     * tampered SUMS — returns false. The default trusts the bundled [PUBLIC_KEYS_B64].
     */
    fun verifySums(
        sums: ByteArray,
        sigB64: String,
        publicKeysB64: List<String> = PUBLIC_KEYS_B64,
    ): Boolean {
        // Surrounding whitespace such as a trailing newline is ignored.
        val trimmed = sigB64.trim()
        // Only strict standard base64 is passed on to the decoder.
        if (trimmed.isEmpty() || !STRICT_BASE64.matches(trimmed)) return false
        // The pattern doesn't enforce length, so decoding can still throw (e.g. "A"), which also
        // yields false.
        val sig = runCatching { Base64.getDecoder().decode(trimmed) }.getOrNull() ?: return false
        // Each key is tried separately. A malformed key or a verify exception counts as false for
        // that key only.
        return publicKeysB64.any { keyB64 ->
            runCatching {
                val key = KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(keyB64)))
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key)
                    update(sums)
                    verify(sig)
                }
            }.getOrDefault(false)
        }
    }

    /** Lower-case hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** Lower-case hex SHA-256 of the DER public key encoded in [keyB64]. */
    fun publicKeyFingerprint(keyB64: String): String =
        sha256Hex(Base64.getDecoder().decode(keyB64))

    /**
     * Bytes are formatted unsigned, e.g. -1 gives "ff".
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /**
     * Parse a `SHA256SUMS` body (`sha256`, a space, a space or `*`, filename per line) into a
     * filename→hex map, or null when any line is malformed or a name has conflicting hashes.
     */
    fun parseSums(content: String): Map<String, String>? {
        val out = LinkedHashMap<String, String>()
        for (raw in content.split("\n")) {
            // CRLF endings are accepted and blank lines are skipped.
            val line = raw.removeSuffix("\r")
            if (line.isEmpty()) continue
            val m = SUMS_LINE.matchEntire(line) ?: return null
            // Hashes are lower-cased so they compare equal to hex() output.
            val hash = m.groupValues[1].lowercase()
            val name = m.groupValues[2]
            val previous = out[name]
            // A repeated name with the same hash is accepted. A different hash rejects the whole
            // file.
            if (previous != null && previous != hash) return null
            out[name] = hash
        }
        return out
    }

    /**
     * Only standard-alphabet characters are allowed, with at most two '=' at the end. URL-safe
     * characters and inner whitespace are rejected.
     */
    private val STRICT_BASE64 =
        Regex("^[A-Za-z0-9+/]+={0,2}$")

    /** `shasum` line: 64 hex digits, a space, a space or `*`, then a file name without path separators. */
    private val SUMS_LINE =
        Regex("^([0-9a-fA-F]{64}) [ *]([^/\\\\\\s][^/\\\\]*)$")
}
