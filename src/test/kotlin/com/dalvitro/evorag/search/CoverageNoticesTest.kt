/*
 * Checks which coverage notice a search shows. Truncation with a next cursor gives TRUNCATED_MORE,
 * and truncation without one gives TRUNCATED_END; both carry the evidence count. Otherwise an
 * unfinished scan gives NOT_EXHAUSTED, and anything else is COMPLETE with no text.
 */
package com.dalvitro.evorag.search

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.UiText
import org.junit.Assert.assertEquals
import org.junit.Test

class CoverageNoticesTest {
    @Test
    fun truncationOutranksAnUnfinishedScanAndCompleteHasNoText() {
        // The first case is both truncated and unfinished, and truncation wins.
        val cases = mapOf(
            Coverage(truncated = true, evidenceCount = 20, nextCursor = "20", scanExhausted = false) to
                CoverageNotice(NoticeKind.TRUNCATED_MORE, UiText.Res(R.string.rag_notice_truncated_more, listOf(20))),
            Coverage(truncated = true, evidenceCount = 100) to
                CoverageNotice(NoticeKind.TRUNCATED_END, UiText.Res(R.string.rag_notice_truncated_end, listOf(100))),
            Coverage(scanExhausted = false, nextCursor = "5") to
                CoverageNotice(NoticeKind.NOT_EXHAUSTED, UiText.Res(R.string.rag_notice_not_exhausted)),
            Coverage(evidenceCount = 3) to CoverageNotice(NoticeKind.COMPLETE, null),
        )
        for ((coverage, notice) in cases) assertEquals("$coverage", notice, CoverageNotices.of(coverage))
    }
}
