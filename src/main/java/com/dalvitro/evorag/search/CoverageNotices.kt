/*
 * Turns a search result's Coverage into a CoverageNotice by taking the first matching case in
 * order; only the COMPLETE case carries null text.
 */
package com.dalvitro.evorag.search

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.text

/**
 * Maps a [Coverage] to a localized [CoverageNotice].
 */
object CoverageNotices {
    fun of(coverage: Coverage): CoverageNotice = when {
        // Truncation outranks an unexhausted scan, and a pending cursor selects TRUNCATED_MORE.
        coverage.truncated && coverage.nextCursor != null -> CoverageNotice(
            NoticeKind.TRUNCATED_MORE,
            text(R.string.rag_notice_truncated_more, coverage.evidenceCount),
        )
        coverage.truncated -> CoverageNotice(
            NoticeKind.TRUNCATED_END,
            text(R.string.rag_notice_truncated_end, coverage.evidenceCount),
        )
        // Reached only when not truncated, so a default Coverage gives COMPLETE.
        !coverage.scanExhausted -> CoverageNotice(
            NoticeKind.NOT_EXHAUSTED,
            text(R.string.rag_notice_not_exhausted),
        )
        else -> CoverageNotice(NoticeKind.COMPLETE, null)
    }
}
