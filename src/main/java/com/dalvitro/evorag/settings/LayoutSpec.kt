/*
 * Holds the mobile layout dimensions and style tokens as constants, and toJson serializes them by
 * hand into one JSON object string. The tab count comes from NavSpec.mobileTabs and so follows
 * Destination.tabs. The rail entry is always written as null.
 */
package com.dalvitro.evorag.settings

/**
 * 레이아웃 치수·구조 단일 출처. 모바일 폰 기준 단일 치수.
 */
object LayoutSpec {
    const val TOPBAR_HEIGHT_DP = 56
    const val TITLE_ALIGN = "start"          // 타이틀 항상 시작(좌)
    const val BACK = "icon"                  // 백 버튼 = 아이콘만
    const val ACTIONS_MAX = 1                // 최대 1개 아이콘 버튼

    const val TABS_HEIGHT_DP = 80
    const val TABS_LAST = "settings"         // 설정은 항상 마지막 탭
    const val TABS_ACTIVE_STYLE = "pill"
    const val ACTIVE_PILL_WIDTH_DP = 64
    const val ACTIVE_PILL_HEIGHT_DP = 32

    // 모바일은 rail이 없다(null).
    
    const val CONTENT_MAX_WIDTH_DP = 720

    const val ROW_MIN_HEIGHT_DP = 56
    const val BUTTON_HEIGHT_DP = 48
    const val BUTTON_RADIUS_DP = 28          // 풀 필
    
    const val SECONDARY_BUTTON = "outline"

    const val STATE_EMPTY = "icon-circle-title-desc"
    const val STATE_LOADING = "center-progress-text"
    const val STATE_ERROR = "icon-message-auto-reconnect"

    const val SHADOW = "floating-only"       // 떠 있는 것에만 섀도우

    /**
     * Builds JSON by plain string concatenation with no escaping, so string constants must not
     * contain quotes or backslashes. Each append opens a quote that the next append closes.
     */
    fun toJson(): String = buildString {
        append("{ \"topbar\": { \"height\": ").append(TOPBAR_HEIGHT_DP)
        append(", \"titleAlign\": \"").append(TITLE_ALIGN)
        append("\", \"back\": \"").append(BACK)
        append("\", \"actionsMax\": ").append(ACTIONS_MAX).append(" }")
        append(", \"tabs\": { \"count\": ").append(NavSpec.mobileTabs)
        append(", \"last\": \"").append(TABS_LAST)
        append("\", \"activeStyle\": \"").append(TABS_ACTIVE_STYLE)
        append("\", \"height\": ").append(TABS_HEIGHT_DP)
        // The active pill is written as a two-element [width, height] array, here [64, 32].
        append(", \"activePill\": [").append(ACTIVE_PILL_WIDTH_DP).append(", ").append(ACTIVE_PILL_HEIGHT_DP)
        append("] }")
        // This is a literal JSON null with no backing constant.
        append(", \"rail\": null")
        
        append(", \"content\": { \"maxWidth\": ").append(CONTENT_MAX_WIDTH_DP).append(" }")
        append(", \"row\": { \"minHeight\": ").append(ROW_MIN_HEIGHT_DP).append(" }")
        append(", \"button\": { \"primary\": { \"height\": ").append(BUTTON_HEIGHT_DP)
        append(", \"radius\": ").append(BUTTON_RADIUS_DP).append(" }, \"secondary\": \"")
        append(SECONDARY_BUTTON).append("\" }")
        append(", \"state\": { \"empty\": \"").append(STATE_EMPTY)
        // Error is written before loading, unlike the declaration order, which does not matter to
        // readers that look keys up by name.
        append("\", \"error\": \"").append(STATE_ERROR)
        append("\", \"loading\": \"").append(STATE_LOADING).append("\" }")
        append(", \"shadow\": \"").append(SHADOW).append("\" }")
    }
}
