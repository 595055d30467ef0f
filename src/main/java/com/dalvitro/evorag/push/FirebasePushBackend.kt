/*
 * Implements PushBackend on top of Firebase Messaging and turns its asynchronous token tasks into
 * blocking calls limited to AWAIT_SECONDS. Every method checks available first and swallows
 * errors, so callers get null or nothing instead of an exception.
 */
package com.dalvitro.evorag.push

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

class FirebasePushBackend(private val context: Context) : PushBackend {

    override val available: Boolean
        // Без инициализированного FirebaseApp push недоступен.
        get() = runCatching { FirebaseApp.getApps(context).isNotEmpty() }.getOrDefault(false)

    override fun fetchToken(): String? {
        if (!available) return null
        // A timeout, a failed task or a call on the main thread, where Tasks.await throws, all end
        // as null.
        return runCatching {
            // Синхронное ожидание токена с таймаутом.
            Tasks.await(FirebaseMessaging.getInstance().token, AWAIT_SECONDS, TimeUnit.SECONDS)
        }.getOrNull()
    }

    override fun deleteToken() {
        if (!available) return
        runCatching {
            Tasks.await(FirebaseMessaging.getInstance().deleteToken(), AWAIT_SECONDS, TimeUnit.SECONDS)
        }
    }

    private companion object {
        const val AWAIT_SECONDS = 10L
    }
}
