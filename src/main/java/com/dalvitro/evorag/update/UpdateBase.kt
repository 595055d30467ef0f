package com.dalvitro.evorag.update

import com.dalvitro.evorag.auth.AuthProfile
import com.dalvitro.evorag.auth.isHttpsUrl

/**
 * Pure, Android-free decisions for the update flow: which auth profile scope applies and which
 * update base URL to use for it.
 */
object UpdateBase {

    /** The given profile, or [AuthProfile.PERSONAL] when none is set. */
    fun effective(profile: AuthProfile?): AuthProfile = profile ?: AuthProfile.PERSONAL

    /** The trimmed base URL for the profile's scope, or null unless it is a non-empty https URL. */
    fun baseFor(
        profile: AuthProfile?,
        personalBase: String?,
        orgBase: String?,
    ): String? {
        // A null profile uses the personal base. An organization profile never falls back to the
        // personal base.
        val raw = (if (effective(profile) == AuthProfile.ORGANIZATION) orgBase else personalBase) ?: return null
        // Trailing slashes are dropped, e.g. "…/rel//" becomes "…/rel".
        val base = raw.trim().trimEnd('/')
        return base.takeIf { it.isNotEmpty() && isHttpsUrl(it) }
    }

    /** True when a previous profile is known and differs from [next]. */
    fun scopeChanged(previous: AuthProfile?, next: AuthProfile): Boolean =
        previous != null && previous != next
}
