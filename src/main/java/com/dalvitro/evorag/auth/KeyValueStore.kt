package com.dalvitro.evorag.auth

/**
 * A small string key/value store: the seam between the stores that know their keys
 * ([TokenStore], the push and update settings) and where the values are kept.
 */
interface KeyValueStore {
    /** The value saved under [key], or null when there is none. */
    fun get(key: String): String?

    /** Saves every entry of [values] in one write. */
    fun put(values: Map<String, String>)

    /** Deletes [keys]; keys not present are ignored. */
    fun remove(keys: Set<String>)
}
