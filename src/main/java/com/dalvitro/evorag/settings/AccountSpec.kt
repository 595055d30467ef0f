package com.dalvitro.evorag.settings

/**
 * 계정 섹션 단일 출처 — 아바타 + 프로파일 필드. self-only라 편집 affordance 없음. 값이 없는 필드는 "—"로 렌더.
 */
object AccountSpec {
    val fields: List<String> = listOf("avatar", "name", "loginId", "email", "org")
    /**
     * When true, account fields are shown without edit controls.
     */
    const val SELF_ONLY = true
    const val EMPTY_MARK = "—"
}
