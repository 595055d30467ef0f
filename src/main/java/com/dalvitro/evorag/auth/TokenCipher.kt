package com.dalvitro.evorag.auth

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Symmetric cipher used to protect token state before it is written to a [KeyValueStore].
 *
 * - [aad] is optional associated data binding the record to a context; it defaults to empty.
 */
interface TokenCipher {
    /**
     * Declared for Java callers, which cannot see Kotlin exceptions otherwise; decrypt declares
     * none.
     */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun encrypt(plain: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray
    /**
     * Decryption must be given the same aad that was used to encrypt the record.
     */
    fun decrypt(data: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray?
}
