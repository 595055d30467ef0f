/*
 * Maps update states and switches to localized UiText built from string resources. status() can
 * return null, meaning no status text is shown. label() returns a label for every switch.
 */
package com.dalvitro.evorag.settings

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text

// 更新区块的人类可读状态 + 开关标签。纯、本地化（Android R.string）。
object UpdateCopy {

    fun status(status: UpdateStatus, version: String? = null): UiText? = when (status) {
        UpdateStatus.UNKNOWN -> null
        UpdateStatus.CHECKING -> text(R.string.common_update_checking)
        // AVAILABLE and READY need a non-blank version to fill their strings. With a null or blank
        // version such as "  ", they return null, just as UNKNOWN does.
        UpdateStatus.AVAILABLE -> version?.takeIf { it.isNotBlank() }
            ?.let { text(R.string.common_update_available, it) }
        UpdateStatus.READY -> version?.takeIf { it.isNotBlank() }
            ?.let { text(R.string.common_update_ready, it) }
        UpdateStatus.DOWNLOADING -> text(R.string.rag_update_downloading)
        UpdateStatus.VERIFY_FAILED -> text(R.string.rag_update_verify_failed)
        UpdateStatus.NETWORK_FAILED -> text(R.string.common_update_failed)
        UpdateStatus.NO_BASE_URL -> text(R.string.rag_update_no_base_url)
        UpdateStatus.UP_TO_DATE -> text(R.string.common_update_up_to_date)
    }

    /**
     * The when is exhaustive over UpdateSwitch, so adding a switch fails to compile until it gets
     * a string resource here.
     */
    fun label(switch: UpdateSwitch): UiText = text(
        when (switch) {
            UpdateSwitch.AUTO_DOWNLOAD -> R.string.common_update_auto_download
            UpdateSwitch.AUTO_INSTALL -> R.string.common_update_auto_install
            UpdateSwitch.NOTIFY -> R.string.common_update_notify
        },
    )
}
