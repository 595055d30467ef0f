/*
 * Encrypts and decrypts byte arrays with AES-GCM, calling the key provider on every operation.
 * encrypt lets the cipher choose the IV and prepends it to the output. decrypt splits that IV back
 * off the front and verifies the tag. Both calls need the same aad, which is skipped when empty.
 */
package com.dalvitro.evorag.auth

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM with the key supplied lazily. The output is the 12-byte IV followed
 * by the ciphertext and tag.
 */
class AesGcmTokenCipher(
    private val keyProvider: () -> SecretKey,
) : TokenCipher {
    override fun encrypt(plain: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance(TRANSFORMATION)
        c.init(Cipher.ENCRYPT_MODE, keyProvider())
        if (aad.isNotEmpty()) c.updateAAD(aad)
        val iv = c.iv
        // The 12-byte prefix layout holds only if the cipher chose a 12-byte IV, so any other size
        // fails here.
        check(iv.size == IV_BYTES) { "unexpected iv size" }
        return iv + c.doFinal(plain)
    }

    override fun decrypt(data: ByteArray, aad: ByteArray): ByteArray? {
        // Input that is no longer than the IV holds no ciphertext or tag, so it is refused without
        // a cipher.
        if (data.size <= IV_BYTES) return null
        return try {
            val c = Cipher.getInstance(TRANSFORMATION)
            c.init(Cipher.DECRYPT_MODE, keyProvider(), GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
            if (aad.isNotEmpty()) c.updateAAD(aad)
            c.doFinal(data, IV_BYTES, data.size - IV_BYTES)
        } catch (e: GeneralSecurityException) {
            null // tampered data or wrong key
        }
    }

    override fun toString() = "AesGcmTokenCipher"

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
