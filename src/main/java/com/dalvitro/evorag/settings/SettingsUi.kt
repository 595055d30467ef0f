/*
 * Immutable settings-screen state; UpdateSettingsReducer returns modified copies of it.
 */
package com.dalvitro.evorag.settings

data class SettingsUi(
    val update: UpdateSettings = UpdateSettings(),
    val notifyDenied: Boolean = false,
)
