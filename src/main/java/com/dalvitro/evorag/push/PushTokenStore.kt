package com.dalvitro.evorag.push

import com.dalvitro.evorag.auth.KeyValueStore

/**
 * Same-device token persistence, so a fresh process still knows the
 * current token.
 */
class PushTokenStore(private val store: KeyValueStore) {
    /**
     * A stored value that no longer passes validToken reads as absent, same as never saved.
     */
    fun token(): String? = store.get(KEY)?.takeIf(HttpDeviceApi::validToken)
    fun save(token: String) = store.put(mapOf(KEY to token))
    fun clear() = store.remove(setOf(KEY))

    /** Keeps the token out of string output. */
    override fun toString(): String = "PushTokenStore"

    private companion object {
        const val KEY = "push.token"
    }
}
