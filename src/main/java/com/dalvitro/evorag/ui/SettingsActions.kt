package com.dalvitro.evorag.ui

/**
 * Колбэки экрана настроек.
 *
 * Действия отчёта о проблеме собраны отдельно в `report`.
 */
class SettingsActions(
    val onAutoDownload: (Boolean) -> Unit,
    val onAutoInstall: (Boolean) -> Unit,
    val onNotify: (Boolean) -> Unit,
    val onOpenNotificationSettings: () -> Unit,
    val onInstallUpdate: () -> Unit = {},
    val onDownloadUpdate: () -> Unit = {},
    val onCheckUpdate: () -> Unit = {},
    val onLogout: () -> Unit,
    val onAskLogout: () -> Unit = {},
    val onCancelLogout: () -> Unit = {},
    val onOpenPrivacy: () -> Unit = {},
    val report: ReportActions,
)
