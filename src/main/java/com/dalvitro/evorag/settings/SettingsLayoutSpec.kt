/*
 * Builds a fixed description of the settings screen from constants and other specs, and renders it
 * as a hand-assembled JSON string. sections() and updateSwitches() turn enum values into string
 * tokens through private lookup tables. toJson() puts those lists next to nested objects taken
 * from AccountSpec, LoginSpec, NavSpec and LayoutSpec.
 */
package com.dalvitro.evorag.settings

// 设置页布局规格：纯数据（无 Android/Compose 依赖），布局是受锁常量，不从 UI 小部件推导，
// 导出为语言无关的 JSON。
object SettingsLayoutSpec {

    const val LOGOUT_CONFIRM = true

    val entryPoints = listOf("nav")

    val supportEntries = listOf("report")

    /**
     * Every SettingsSection value has a token here. getValue in sections() throws
     * NoSuchElementException if fixedOrder ever holds a value that is missing from this map.
     */
    private val sectionIds = mapOf(
        SettingsSection.ACCOUNT to "account",
        SettingsSection.APP_SPECIFIC to "app",
        SettingsSection.UPDATE to "update",
        SettingsSection.SUPPORT to "support",
        SettingsSection.ABOUT to "about",
        SettingsSection.LOGOUT to "logout",
    )

    private val switchIds = mapOf(
        UpdateSwitch.AUTO_DOWNLOAD to "autoDownload",
        UpdateSwitch.AUTO_INSTALL to "autoInstall",
        UpdateSwitch.NOTIFY to "notify",
    )

    // 导出语言无关：纯 token。section 按锁定的 SettingsLayout.fixedOrder 而非声明顺序导出。
    fun sections(): List<String> = SettingsLayout.fixedOrder.map { sectionIds.getValue(it) }

    /**
     * The DEV channel is passed here, so the export always lists all three switches in this order:
     * autoDownload, autoInstall, notify.
     */
    fun updateSwitches(): List<String> =
        UpdateSettings.visibleSwitches(BuildChannel.DEV).map { switchIds.getValue(it) }

    /**
     * Items are quoted as they are, with no escaping, so tokens must not contain quotes or
     * backslashes if the output is to stay valid JSON. For example, ["a","b"] becomes ["a", "b"],
     * and an empty list gives [].
     */
    private fun List<String>.json(): String =
        joinToString(separator = ", ", prefix = "[", postfix = "]") { "\"$it\"" }

    /**
     * trimMargin removes the leading blank line and the trailing blank line. The lone "|" line
     * stays as an empty line, so the result ends with a newline. NavSpec.mobileTabs is inserted
     * raw rather than through json(), so its string form must already be valid JSON.
     */
    fun toJson(): String = """
        |{
        |  "entryPoints": ${entryPoints.json()},
        |  "sections": ${sections().json()},
        |  "supportEntries": ${supportEntries.json()},
        |  "logoutConfirm": $LOGOUT_CONFIRM,
        |  "updateSwitches": ${updateSwitches().json()},
        |  "connection": { "manualReconnectButton": false, "autoReconnect": true },
        |  "account": { "fields": ${AccountSpec.fields.json()}, "emptyMark": "—", "selfOnly": true },
        |  "login": { "signupOwner": false, "elements": ${LoginSpec.elements.json()}, "logo": "launcher-icon-circle", "envChips": ${LoginSpec.envChips.json()}, "envChipLabels": ${LoginSpec.envChipLabels.json()}, "signupRealms": ${LoginSpec.signupRealms.json()}, "signupMethod": "none", "navBeforeLogin": false, "footerItems": ${LoginSpec.footerItems.json()}, "appBarTitle": false, "retryButton": false, "extraButtons": false, "cardWidth": ${LoginSpec.CARD_WIDTH_DP} },
        |  "nav": { "mobileTabs": ${NavSpec.mobileTabs}, "settingsLast": true, "activeColor": "brand", "icons": "material-symbols-outlined", "headerSettingsButton": false, "headerAccountButton": false },
        |  "layout": ${LayoutSpec.toJson()}
        |}
        |
    """.trimMargin()
}
