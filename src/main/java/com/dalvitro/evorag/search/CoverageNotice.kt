package com.dalvitro.evorag.search

import com.dalvitro.evorag.text.UiText

/**
 * A locale-neutral coverage disclaimer. [text] is `null` when coverage is
 * complete.
 */
data class CoverageNotice(
    val kind: NoticeKind,
    val text: UiText?,
)
