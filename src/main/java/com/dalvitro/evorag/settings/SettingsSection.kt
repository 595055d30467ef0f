package com.dalvitro.evorag.settings

// 设置页的区块 token。锁定的 SettingsLayout.fixedOrder 用这些值。
enum class SettingsSection { ACCOUNT, APP_SPECIFIC, UPDATE, SUPPORT, ABOUT, LOGOUT }
