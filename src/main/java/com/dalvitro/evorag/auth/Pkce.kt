package com.dalvitro.evorag.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * A freshly generated PKCE pair plus the single-use anti-CSRF `state`, all from a caller-
 * supplied [SecureRandom] so the generation is unit-testable. [verifier] / [state] are
 * secrets: never logged, redacted in [toString].
 */
class Pkce private constructor(val verifier: String, val state: String) {

    val challenge: String get() = challengeOf(verifier)

    // Secret carrier: never render verifier/state. A generic toString keeps them out of
    // logs, test failure output, and any future diagnostics.
    override fun toString(): String = "Pkce(redacted)"

    companion object {
        /** The PKCE method this flow uses — must match the IdP discovery document. */
        const val METHOD = "S256"

        // 32 random bytes → 43 base64url chars with no padding.
        private const val RANDOM_BYTES = 32
        private val encoder = Base64.getUrlEncoder().withoutPadding()

        /** A fresh verifier+challenge and an independent `state`. */
        fun generate(random: SecureRandom = SecureRandom()): Pkce {
            val verifier = randomToken(random)
            return Pkce(verifier, randomToken(random))
        }

        /** base64url_nopad(sha256(verifier)). */
        fun challengeOf(verifier: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII))
            return encoder.encodeToString(digest)
        }

        /**
         * Whether [verifier] is a valid code verifier: 43..128 characters, each an ASCII
         * letter or digit or one of the allowed extra characters.
         */
        fun isValidVerifier(verifier: String): Boolean {
            if (verifier.length !in 43..128) return false
            return verifier.all { it.isLetterOrDigit() && it.code < 0x80 || it in "-._~" }
        }

        internal fun of(verifier: String, state: String) = Pkce(verifier, state)

        private fun randomToken(random: SecureRandom): String {
            val bytes = ByteArray(RANDOM_BYTES)
            random.nextBytes(bytes)
            return encoder.encodeToString(bytes)
        }
    }
}
