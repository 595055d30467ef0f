/*
 * Chooses the user-facing message for each ReportResult; the `when` has no else branch, so a new
 * result value fails to compile here until it is given a text.
 */
package com.dalvitro.evorag.report

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text

/**
 * Maps each [ReportResult] to the text shown to the user.
 */
object ReportCopy {
    fun of(result: ReportResult): UiText = when (result) {
        ReportResult.SENT -> text(R.string.common_support_form_sent)
        ReportResult.NEED_LOGIN -> text(R.string.rag_report_need_login)
        ReportResult.FORBIDDEN -> text(R.string.rag_report_forbidden)
        ReportResult.RATE_LIMITED -> text(R.string.rag_report_rate_limited)
        ReportResult.REJECTED -> text(R.string.rag_report_rejected)
        // SENT and UNAVAILABLE reuse the shared support-form strings, while the other results use
        // report-specific ones.
        ReportResult.UNAVAILABLE -> text(R.string.common_support_form_failed)
    }
}
