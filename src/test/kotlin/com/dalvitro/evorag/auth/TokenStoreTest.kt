package com.dalvitro.evorag.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** TokenStore over EncryptedKeyValueStore with AES-GCM, as AppServices joins them. */
class TokenStoreTest {
    private class Memory : KeyValueStore {
        val map = LinkedHashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun put(values: Map<String, String>) = map.putAll(values)
        override fun remove(keys: Set<String>) { map.keys.removeAll(keys) }
    }

    private fun newKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    private val backing = Memory()
    private val key = newKey()
    private val encrypted = EncryptedKeyValueStore(backing, AesGcmTokenCipher { key })
    private val store = TokenStore(encrypted)

    @Test
    fun roundTripsEncryptedTokens() {
        store.save(OidcTokens("access-1", "refresh-1", 4600, "id-1"), AuthProfile.ORGANIZATION)
        assertTrue(backing.map.values.all { it.startsWith("v1:") })
        assertFalse(backing.map.values.any { "access-1" in it || "refresh-1" in it || "ORGANIZATION" in it })

        val again = TokenStore(EncryptedKeyValueStore(backing, AesGcmTokenCipher { key }))
        val loaded = again.load()!!
        assertEquals(listOf("access-1", "refresh-1", 4600L, "id-1"), listOf(loaded.accessToken, loaded.refreshToken, loaded.expiresAtEpochSeconds, loaded.idToken))
        assertEquals(AuthProfile.ORGANIZATION, again.profile())
        assertTrue(again.hasUsableToken(nowEpochSeconds = 4599))
        assertFalse(again.hasUsableToken(nowEpochSeconds = 4600))

        // A session without refresh token or expiry drops the old ones; the id token stays.
        store.save(OidcTokens("access-2", null, null), AuthProfile.PERSONAL)
        val second = store.load()!!
        assertEquals(listOf("access-2", null, null, "id-1"), listOf(second.accessToken, second.refreshToken, second.expiresAtEpochSeconds, second.idToken))

        store.clear()
        assertNull(store.load())
        assertNull(store.profile())
        assertTrue(backing.map.isEmpty())
    }

    @Test
    fun tamperedOrForeignValuesArePurged() {
        store.save(OidcTokens("access-1", "refresh-1", null, "id-1"), AuthProfile.PERSONAL)
        val (access, refresh, id, profile) = listOf("oidc.access_token", "oidc.refresh_token", "oidc.id_token", "oidc.profile")
        assertEquals(setOf(access, refresh, id, profile), backing.map.keys)

        // One flipped ciphertext byte.
        val bytes = Base64.getDecoder().decode(backing.map.getValue(access).removePrefix("v1:"))
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        backing.map[access] = "v1:" + Base64.getEncoder().encodeToString(bytes)
        // A value moved to another key (the key name is the associated data).
        backing.map[refresh] = backing.map.getValue(id)
        // Plain text and broken Base64.
        backing.map[id] = "id-1"
        backing.map[profile] = "v1:%%%"

        assertNull(store.load())
        assertNull(store.profile())
        assertNull(store.idToken())
        assertNull(encrypted.get(refresh))
        assertTrue(backing.map.keys.toString(), backing.map.isEmpty())

        // Values written under another key (another install's keystore) do not open either.
        val foreign = Memory()
        TokenStore(EncryptedKeyValueStore(foreign, AesGcmTokenCipher { newKey() })).save(OidcTokens("x", null, null), AuthProfile.PERSONAL)
        val reader = TokenStore(EncryptedKeyValueStore(foreign, AesGcmTokenCipher { key }))
        assertFalse(reader.hasToken())
        assertNull(reader.profile())
        assertTrue(foreign.map.isEmpty())
    }
}
