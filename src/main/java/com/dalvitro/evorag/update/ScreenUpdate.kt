package com.dalvitro.evorag.update

import com.dalvitro.evorag.settings.UpdateStatus

/**
 * Result of one update check for the Settings screen: the [status] to show and, optionally, the
 * candidate release [version] for display.
 */
data class ScreenUpdate(val status: UpdateStatus, val version: String? = null)
