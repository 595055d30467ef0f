package com.dalvitro.evorag.update

import com.dalvitro.evorag.settings.BuildChannel
import com.dalvitro.evorag.settings.UpdateSettings
import com.dalvitro.evorag.settings.UpdateStatus as ScreenStatus

/**
 * Pure, Android-free decisions around an update check: what it runs with, what the Settings
 * screen shows for its result, and whether to notify or install.
 */
object UpdatePolicy {

    /**
     * The options for one check, or null when there is no [base] to check against. A check
     * the user asked for downloads even with auto download off.
     */
    fun options(
        base: String,
        channel: BuildChannel,
        settings: UpdateSettings,
        current: String,
        userInitiated: Boolean,
    ): UpdateOptions? {
        if (base.isBlank()) return null
        return UpdateOptions(base, channel, current, download = settings.autoDownload || userInitiated)
    }

    /** Both channels can install a verified download, as long as its file is still there. */
    @Suppress("UNUSED_PARAMETER")
    fun canInstall(channel: BuildChannel, status: UpdateStatus?, fileExists: Boolean): Boolean =
        status is UpdateStatus.Downloaded && fileExists

    /** The Settings screen's view of a check result. */
    fun toScreen(status: UpdateStatus): ScreenUpdate = when (status) {
        UpdateStatus.None -> ScreenUpdate(ScreenStatus.UP_TO_DATE)
        is UpdateStatus.Available -> ScreenUpdate(ScreenStatus.AVAILABLE, status.version)
        is UpdateStatus.Downloaded -> ScreenUpdate(ScreenStatus.READY, status.version)
        is UpdateStatus.VerifyFailed -> ScreenUpdate(ScreenStatus.VERIFY_FAILED)
        UpdateStatus.NetworkFailed -> ScreenUpdate(ScreenStatus.NETWORK_FAILED)
    }

    /**
     * The version to announce in a notification, or null: only an available or downloaded
     * release, only with notify on and the permission granted, and each version only once.
     */
    fun notifyVersion(
        status: UpdateStatus,
        settings: UpdateSettings,
        permissionGranted: Boolean,
        lastNotified: String?,
    ): String? {
        if (!settings.notify || !permissionGranted) return null
        val version = when (status) {
            is UpdateStatus.Available -> status.version
            is UpdateStatus.Downloaded -> status.version
            else -> return null
        }
        return version.takeIf { it != lastNotified }
    }

    /** Only a DEV build with auto install on installs a fresh download by itself. */
    fun shouldAutoInstall(channel: BuildChannel, settings: UpdateSettings, status: UpdateStatus): Boolean =
        channel == BuildChannel.DEV && settings.autoInstall && status is UpdateStatus.Downloaded
}
