package com.dalvitro.evorag.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * [KeyValueStore] backed by [SharedPreferences]. Writes are committed synchronously.
 */
class SharedPreferencesStore(private val prefs: SharedPreferences) : KeyValueStore {

    /** Convenience constructor opening the private [FILE] preferences from a [Context]. */
    constructor(context: Context) : this(
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE),
    )

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(values: Map<String, String>) {
        // One editor for the whole map, so every value lands in a single synchronous commit.
        prefs.edit().apply {
            for ((key, value) in values) {
                putString(key, value)
            }
        }.commit()
    }

    override fun remove(keys: Set<String>) {
        // Removals share one commit like put; keys not present are simply ignored.
        prefs.edit().apply {
            for (key in keys) {
                remove(key)
            }
        }.commit()
    }

    private companion object {
        /** The SharedPreferences file holding the auth state. */
        const val FILE = "evo_rag_auth"
    }
}
