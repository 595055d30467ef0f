/*
 * Immutable upload screen state from which upload permission and percent are derived.
 */
package com.dalvitro.evorag.search

import com.dalvitro.evorag.text.UiText

/** 업로드 화면 전체 상태. */
data class UploadState(
    val phase: UploadPhase = UploadPhase.IDLE,
    val pickedName: String? = null,
    val message: UiText? = null,
    val progress: Float = 0f,
) {
    val canUpload: Boolean get() = pickedName != null && phase != UploadPhase.UPLOADING
    /**
     * Example: progress 0.456 truncates to 45, and out-of-range values clamp into 0..100.
     */
    val percent: Int get() = (progress * 100f).toInt().coerceIn(0, 100)
}
