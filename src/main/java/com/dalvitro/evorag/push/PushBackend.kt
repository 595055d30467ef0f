/*
 * Puts fetching and deleting the push token behind a replaceable interface.
 */
package com.dalvitro.evorag.push

/** Шов над Firebase Messaging. */
interface PushBackend {
    /** `false` — Firebase не инициализирован; тогда токена нет. */
    val available: Boolean
    fun fetchToken(): String?
    /** Удаляет текущий токен. */
    fun deleteToken()
}
