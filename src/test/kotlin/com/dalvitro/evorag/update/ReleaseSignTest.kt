/*
 * Checks ReleaseSign. verifySums accepts a base64 SHA256withECDSA signature over a SHA256SUMS
 * listing only if one of the trusted keys verifies it. parseSums reads shasum lines into a
 * name-to-hash map, or null when a line breaks the format. A fresh secp256r1 key pair per instance
 * signs one listing, so the pinned key's private half is never needed.
 */
package com.dalvitro.evorag.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class ReleaseSignTest {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val key = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val sums = "${"a".repeat(64)}  version\n".toByteArray()
    private val sig = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(sums); sign() },
    )

    @Test
    fun verifiesOnlyASignatureByATrustedKey() {
        // A trailing newline on the signature is accepted and unusable entries in the key list are
        // skipped. Without a list only PUBLIC_KEYS_B64 counts, and it did not sign here.
        assertTrue(ReleaseSign.verifySums(sums, "$sig\n", listOf(key)))
        assertTrue("any listed key", ReleaseSign.verifySums(sums, sig, listOf("not a key", ReleaseSign.PUBLIC_KEYS_B64[0], key)))
        assertFalse("the pinned key by default", ReleaseSign.verifySums(sums, sig))
        assertFalse("tampered sums", ReleaseSign.verifySums(sums + 'x'.code.toByte(), sig, listOf(key)))
        // Each of these fails: empty, one character, the URL-safe alphabet, an inner space, a
        // leading "!".
        for (bad in listOf("", "A", sig.replace('/', '_').replace('+', '-') + "_", "${sig.take(8)} ${sig.drop(8)}", "!$sig")) {
            assertFalse(bad, ReleaseSign.verifySums(sums, bad, listOf(key)))
        }
    }

    @Test
    fun parsesShasumLines() {
        val a = "A".repeat(64)
        val b = "b".repeat(64)
        // Hashes are lowercased, CRLF and blank lines are allowed, "*" marks binary mode, and an
        // identical repeated line is kept once. Empty input gives an empty map, not null.
        assertEquals(
            mapOf("version" to a.lowercase(), "evo-rag-1.0.0.apk" to b),
            ReleaseSign.parseSums("$a  version\r\n\n$b *evo-rag-1.0.0.apk\n$b *evo-rag-1.0.0.apk\n"),
        )
        assertEquals(emptyMap<String, String>(), ReleaseSign.parseSums(""))
        assertEquals("ff00", ReleaseSign.hex(byteArrayOf(-1, 0)))
    }

    @Test
    fun refusesMalformedSums() {
        val h = "c".repeat(64)
        // Each yields null: one space, a 63-character or non-hex hash, an empty name, a path with
        // / or \, three spaces, a tab, one name with two hashes, or a comment.
        for (bad in listOf(
            "$h version", "${h.drop(1)}  version", "${h}g  version", "$h  ", "$h  dir/file.apk", "$h  dir\\file.apk",
            "$h   version", "$h\tversion", "$h  version\n${"d".repeat(64)}  version", "# comment",
        )) {
            assertNull(bad, ReleaseSign.parseSums(bad))
        }
    }
}
