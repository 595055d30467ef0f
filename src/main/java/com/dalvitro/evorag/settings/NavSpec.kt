package com.dalvitro.evorag.settings

import com.dalvitro.evorag.shell.Destination

/**
 * 네비게이션 셸 단일 출처. 모바일은 하단 탭바(탭 수 = Destination.tabs.size) + 헤더 버튼 없음 — 설정은 항상
 * 마지막 탭. 아이콘 세트는 Material Symbols(outlined).
 */
object NavSpec {
    /**
     * Read once when the object initializes, so it follows Destination.tabs rather than a fixed
     * number.
     */
    val mobileTabs: Int = Destination.tabs.size
    const val SETTINGS_LAST = true
    const val HEADER_SETTINGS_BUTTON = false
    const val HEADER_ACCOUNT_BUTTON = false
    const val ACTIVE_COLOR = "brand"
    const val ICONS = "material-symbols-outlined"
}
