package com.dalvitro.evorag.auth

interface AuthTargets {
    /** The consistent target for [profile], or null when it cannot be proven safely. */
    fun targetFor(profile: AuthProfile): AuthTarget?
}

/** The rag-api base URL paired with [profile], from the given per-target URLs. */
internal fun apiBaseFor(profile: AuthProfile, orgBase: String?, personalBase: String?): String? =
    (if (profile == AuthProfile.ORGANIZATION) orgBase else personalBase)
        ?.trim()?.trimEnd('/')?.takeIf(::isHttpsUrl)
