/*
 * Pure functions that take a SettingsUi and return an updated copy, never changing the input.
 * Turning notify on without permission leaves notify as it was and tells the caller to request it.
 * The caller then passes the answer to permissionResult. reconcile can be called later to drop
 * notify if the OS permission has gone away.
 */
package com.dalvitro.evorag.settings

// 更新设置 UI 状态的纯 reducer + 通知权限门控。权限结果通过 [permissionResult] 报告。
object UpdateSettingsReducer {

    fun toggleAutoDownload(ui: SettingsUi, on: Boolean): SettingsUi =
        ui.copy(update = ui.update.copy(autoDownload = on))

    fun toggleAutoInstall(ui: SettingsUi, on: Boolean): SettingsUi =
        ui.copy(update = ui.update.copy(autoInstall = on))

    // @return (新 UI，是否应请求通知权限)
    fun toggleNotify(ui: SettingsUi, on: Boolean, permissionGranted: Boolean): Pair<SettingsUi, Boolean> =
        if (on && !permissionGranted) {
            // For example, on=true with granted=false gives (ui with notifyDenied=false, true).
            // notify waits for permissionResult, and any earlier denial flag is cleared before the
            // new request.
            ui.copy(notifyDenied = false) to true
        } else {
            // Covers turning notify off, where permission does not matter, and turning it on when
            // permission is already granted. Neither case needs a request.
            ui.copy(
                update = ui.update.copy(notify = on),
                notifyDenied = false,
            ) to false
        }

    fun permissionResult(ui: SettingsUi, granted: Boolean): SettingsUi =
        if (granted) {
            ui.copy(
                update = ui.update.copy(notify = true),
                notifyDenied = false,
            )
        } else {
            // A denied request forces notify off. This is the only place that sets notifyDenied to
            // true.
            ui.copy(
                update = ui.update.copy(notify = false),
                notifyDenied = true,
            )
        }

    // OS 权限被取消时连带清除 notify。
    fun reconcile(ui: SettingsUi, permissionGranted: Boolean): SettingsUi =
        if (ui.update.notify && !permissionGranted) {
            // Only notify is cleared and notifyDenied is left as it is. When notify is already
            // off, or permission is granted, the same instance is returned.
            ui.copy(update = ui.update.copy(notify = false))
        } else {
            ui
        }
}
