/*
 * Persists the three update flags as "true"/"false" strings in a KeyValueStore and reads them back
 * into UpdateSettings. Each key falls back on its own to the UpdateSettings default, so an empty
 * store loads autoDownload=true, autoInstall=false, notify=true.
 */
package com.dalvitro.evorag.settings

import com.dalvitro.evorag.auth.KeyValueStore

// 更新偏好的持久化开关。键是受锁常量（AUTO_DOWNLOAD / AUTO_INSTALL / NOTIFY）。
// 缺失或非法值回落到默认。
class UpdatePrefsStore(private val store: KeyValueStore) {

    fun load(): UpdateSettings {
        val d = UpdateSettings()
        return UpdateSettings(
            autoDownload = flag(AUTO_DOWNLOAD, d.autoDownload),
            autoInstall = flag(AUTO_INSTALL, d.autoInstall),
            notify = flag(NOTIFY, d.notify),
        )
    }

    /**
     * All three keys are written in a single put call. Boolean.toString() gives lowercase text,
     * which matches the two strings flag() accepts.
     */
    fun save(settings: UpdateSettings) {
        store.put(
            mapOf(
                AUTO_DOWNLOAD to settings.autoDownload.toString(),
                AUTO_INSTALL to settings.autoInstall.toString(),
                NOTIFY to settings.notify.toString(),
            ),
        )
    }

    /**
     * Only the exact strings "true" and "false" are recognised. "TRUE", "1" or a missing key all
     * return the fallback.
     */
    private fun flag(key: String, fallback: Boolean): Boolean = when (store.get(key)) {
        "true" -> true
        "false" -> false
        else -> fallback
    }

    private companion object {
        const val AUTO_DOWNLOAD = "update.auto_download"
        const val AUTO_INSTALL = "update.auto_install"
        const val NOTIFY = "update.notify"
    }
}
