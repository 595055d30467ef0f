package com.dalvitro.evorag.search

/**
 * Kind of trust notice shown alongside a result page.
 */
enum class NoticeKind {
    COMPLETE,
    TRUNCATED_MORE,
    TRUNCATED_END,
    NOT_EXHAUSTED,
}
