package com.dalvitro.evorag.update

import com.dalvitro.evorag.auth.KeyValueStore

/** How often update checks run: every 6 hours. */
const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

/**
 * Whether a check is due at [now]: never checked, [CHECK_INTERVAL_MS] or more since
 * [lastChecked], or a clock set back to before it.
 */
fun isCheckDue(lastChecked: Long?, now: Long): Boolean =
    lastChecked == null || now < lastChecked || now - lastChecked >= CHECK_INTERVAL_MS

/**
 * The persisted record of update checks: when the last one started and which version was
 * last announced in a notification, so neither repeats across restarts.
 */
class UpdateCheckLog(private val store: KeyValueStore) {

    /** Epoch millis of the last check, or null when none was recorded. */
    fun lastChecked(): Long? = store.get(LAST_CHECKED)?.toLongOrNull()

    fun markChecked(now: Long) = store.put(mapOf(LAST_CHECKED to now.toString()))

    /** The version last notified about, or null. */
    fun lastNotified(): String? = store.get(LAST_NOTIFIED)?.takeIf { it.isNotBlank() }

    fun markNotified(version: String) = store.put(mapOf(LAST_NOTIFIED to version))

    private companion object {
        const val LAST_CHECKED = "update.last_checked"
        const val LAST_NOTIFIED = "update.last_notified"
    }
}
