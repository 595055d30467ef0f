package com.dalvitro.evorag.settings

/**
 * 로그인 페이지 단일 출처. 중앙 카드 단일 SSO 진입.
 */
object LoginSpec {
    /** 카드 구조 — 로고 → 앱 이름·설명 → 환경 칩 → (조건부) 에러 → 단일 로그인 버튼 → 하단 푸터. */
    val elements: List<String> = listOf("logo", "appName", "description", "envChip", "error", "loginButton", "footer")
    /** 로그인 이전에는 네비게이션 없이 표시. */
    const val NAV_BEFORE_LOGIN = false
    /** 단일 로그인 버튼 — 추가 버튼 없음. */
    const val EXTRA_BUTTONS = false
    const val CARD_WIDTH_DP = 380
    const val LOGO = "launcher-icon-circle"
    const val LOGO_SIZE_DP = 64
    /** 앱바 타이틀 없음. */
    const val APP_BAR_TITLE = false
    /** 재시도 버튼을 두지 않는다. */
    const val RETRY_BUTTON = false
    /** 로그인 전 환경 선택 칩 — 개인/조직/개발. */
    val envChips: List<String> = listOf("personal", "org", "dev")
    /**
     * Paired with envChips by index, so both lists must keep the same order and length.
     */
    val envChipLabels: List<String> = listOf("common.login.envPersonal", "common.login.envOrg", "common.login.envDev")
    /** 가입 경로 없음. */
    val signupRealms: List<String> = emptyList()
    /**
     * Matches the empty signupRealms: no owner signup and no signup method.
     */
    const val SIGNUP_OWNER = false
    const val SIGNUP_METHOD = "none"
    /** 하단 푸터 구성 — 버전 + 개인정보처리방침 링크. */
    val footerItems: List<String> = listOf("version", "privacy")
}
