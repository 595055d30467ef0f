package com.dalvitro.evorag.settings

import com.dalvitro.evorag.auth.AuthProfile
import com.dalvitro.evorag.update.UpdateBase

/**
 * 개인정보처리방침 링크 계산기 — 로그인 profile에 따른 베이스 선택은 UpdateBase에 맡긴다.
 */
object PrivacyLink {
    /**
     * Reuses the update base choice, so privacy and update links follow the same profile rule.
     */
    fun urlFor(profile: AuthProfile?, personalUrl: String?, orgUrl: String?): String? =
        UpdateBase.baseFor(profile, personalUrl, orgUrl)
}
