/*
 * Holds the three update flags with their defaults, and decides for each build channel which of
 * them the settings screen exposes.
 */
package com.dalvitro.evorag.settings

// 把更新行为暴露成具名开关。
data class UpdateSettings(
    val autoDownload: Boolean = true,
    val autoInstall: Boolean = false,
    val notify: Boolean = true,
) {
    companion object {
        // 哪些开关对 channel 可见/可配置。
        fun visibleSwitches(channel: BuildChannel): List<UpdateSwitch> = when (channel) {
            // DEV exposes every switch, in the same order that SettingsLayoutSpec exports them.
            BuildChannel.DEV ->
                listOf(UpdateSwitch.AUTO_DOWNLOAD, UpdateSwitch.AUTO_INSTALL, UpdateSwitch.NOTIFY)
            // release 仅显示「系统通知」开关。
            BuildChannel.RELEASE -> listOf(UpdateSwitch.NOTIFY)
        }
    }
}
