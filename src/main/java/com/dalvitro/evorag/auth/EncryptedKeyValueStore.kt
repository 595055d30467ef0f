package com.dalvitro.evorag.auth

import java.util.Base64

/**
 * A [KeyValueStore] decorator that encrypts every value with a [TokenCipher]
 * on the way to [backing], and decrypts it on the way out.
 *
 * - Values are stored as `v1:` followed by the Base64 ciphertext; the key
 *   name is passed to the cipher as associated data, so a value only opens
 *   under the key it was written for.
 * - [get] only ever returns a value that decrypted cleanly under this
 *   store's cipher; anything else is removed from [backing] and reported
 *   as absent.
 *
 * Key names are left unchanged -- the cipher is applied per value, never
 * per key name.
 */
internal class EncryptedKeyValueStore(
    private val backing: KeyValueStore,
    private val cipher: TokenCipher,
) : KeyValueStore {
    override fun get(key: String): String? {
        val raw = backing.get(key) ?: return null
        val plain = open(key, raw)
        if (plain == null) {
            // The value no longer opens under the current cipher -- purge it.
            backing.remove(setOf(key))
        }
        return plain
    }

    override fun put(values: Map<String, String>) {
        val encoded = try {
            // Build the whole ciphertext map before committing anything so a
            // failure midway through the batch leaves no partial write.
            values.mapValues { (key, value) ->
                PREFIX + Base64.getEncoder()
                    .encodeToString(cipher.encrypt(value.toByteArray(), key.toByteArray()))
            }
        } catch (e: Exception) {
            // Encryption failed: purge everything this batch was trying to
            // write rather than leaving stale values behind.
            backing.remove(values.keys)
            return
        }
        // Reached only when every value encrypted; an empty map is forwarded as-is.
        backing.put(encoded)
    }

    /**
     * Removal needs no cipher, so it passes straight through to backing.
     */
    override fun remove(keys: Set<String>) = backing.remove(keys)

    /**
     * Fixed text; neither the backing store nor the cipher appears in it.
     */
    override fun toString(): String = "EncryptedKeyValueStore"

    private fun open(key: String, raw: String): String? {
        // [put] always writes the prefixed form; anything else is invalid.
        if (!raw.startsWith(PREFIX)) return null
        val bytes = try {
            // Malformed Base64 after the prefix counts as unreadable, so get purges it.
            Base64.getDecoder().decode(raw.substring(PREFIX.length))
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Decryption is serialized under [LOCK] and retried up to [ATTEMPTS]
        // times; any failure counts as a failed attempt.
        repeat(ATTEMPTS) {
            val plain: String? = synchronized(LOCK) {
                try {
                    cipher.decrypt(bytes, key.toByteArray())?.let { String(it) }
                } catch (e: Exception) {
                    null
                }
            }
            // Returns on the first success; with ATTEMPTS = 2 the cipher runs at most twice.
            if (plain != null) return plain
        }

        return null
    }

    private companion object {
        const val ATTEMPTS = 2
        const val PREFIX = "v1:"
        /**
         * Shared by every instance, so decryption is serialized across all stores in the process.
         */
        val LOCK = Any()
    }
}
