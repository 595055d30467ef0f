package com.dalvitro.evorag.ui

import com.dalvitro.evorag.report.ReportState
import com.dalvitro.evorag.search.MeInfo
import com.dalvitro.evorag.settings.BuildChannel
import com.dalvitro.evorag.settings.SettingsUi
import com.dalvitro.evorag.settings.UpdateStatus
import com.dalvitro.evorag.text.UiText

/**
 * Состояние экрана настроек: настройки, канал сборки, обновление, отчёт и сессия.
 */
class SettingsModel(
    val ui: SettingsUi,
    val channel: BuildChannel,
    val updateStatus: UpdateStatus = UpdateStatus.UNKNOWN,
    val updateVersion: String? = null,
    val canInstall: Boolean = false,
    /** Обновление можно скачать прямо сейчас. */
    val canDownloadNow: Boolean = false,
    val updateNote: UiText? = null,
    /** Доступна ли кнопка «Сообщить о проблеме». */
    val reportAvailable: Boolean = false,
    val report: ReportState? = null,
    val appVersion: String = "",
    val versionLabel: String = "",
    val privacyUrl: String = "",
    /** Открыт диалог подтверждения выхода. */
    val confirmLogout: Boolean = false,
    /** Сведения об аккаунте; null — их нет. */
    val me: MeInfo? = null,
)
