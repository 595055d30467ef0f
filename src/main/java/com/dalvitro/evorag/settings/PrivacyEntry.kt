package com.dalvitro.evorag.settings

/** 개인정보처리방침 링크 노출 여부 — https URL이고 스킴 뒤에 내용이 있을 때만. */
object PrivacyEntry {
    fun enabled(url: String): Boolean = url.trim().startsWith("https://") && url.trim().length > 8
}
