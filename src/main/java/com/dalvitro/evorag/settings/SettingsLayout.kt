package com.dalvitro.evorag.settings

/**
 * 설정 섹션 구성 단일 출처.
 * 고정 순서 = Account → AppSpecific → Update → Support → About → Logout.
 * 조건부 섹션: Account/Logout=로그인 시, AppSpecific=앱 고유 설정이 있을 때, Support=리포트 가능할 때.
 */
object SettingsLayout {
    /** 앱 고유 설정 섹션 기본 스위치. */
    const val HAS_APP_SPECIFIC = false

    /**
     * List order is display order; sections() only removes entries and never reorders them.
     */
    val fixedOrder: List<SettingsSection> = listOf(
        SettingsSection.ACCOUNT,
        SettingsSection.APP_SPECIFIC,
        SettingsSection.UPDATE,
        SettingsSection.SUPPORT,
        SettingsSection.ABOUT,
        SettingsSection.LOGOUT,
    )

    /**
     * 화면에 등장할 섹션 목록 = 고정 순서에서 조건부 섹션을 시그널로 제거. `reportAvailable`이 false면
     * Support 섹션을 생략한다.
     */
    fun sections(signedIn: Boolean, reportAvailable: Boolean, hasAppSpecific: Boolean = HAS_APP_SPECIFIC): List<SettingsSection> =
        fixedOrder.filter {
            // Filtering keeps fixedOrder, so signed out with a report available gives Update,
            // Support, About.
            when (it) {
                SettingsSection.ACCOUNT, SettingsSection.LOGOUT -> signedIn
                SettingsSection.SUPPORT -> reportAvailable
                SettingsSection.APP_SPECIFIC -> hasAppSpecific
                else -> true
            }
        }
}
