package com.dalvitro.evorag.settings

/**
 * 로그아웃 확인의 단일 출처 의미론. 취소가 기본이고, 명시적 확인만 세션을 닫는다.
 */
object LogoutConfirm {
    val default: LogoutChoice = LogoutChoice.CANCEL
    /**
     * Anything other than CONFIRM, including the CANCEL default, keeps the session open.
     */
    fun shouldLogout(choice: LogoutChoice): Boolean = choice == LogoutChoice.CONFIRM
}
