/*
 * Maps each AttachNotice to a localized string resource via text; the when covers every enum
 * value, so adding a notice requires a mapping here.
 */
package com.dalvitro.evorag.report

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text

/** Localized copy for an [AttachNotice]. */
object AttachCopy {
    fun of(notice: AttachNotice): UiText = text(
        when (notice) {
            AttachNotice.INVALID_TYPE -> R.string.rag_report_screenshot_invalid
            AttachNotice.TOO_LARGE -> R.string.rag_report_screenshot_too_large
            AttachNotice.TOO_MANY -> R.string.rag_report_screenshot_too_many
        },
    )
}
