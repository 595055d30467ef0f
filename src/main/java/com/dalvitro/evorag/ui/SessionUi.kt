/*
 * Holds the session screen's immutable state. Only status is required, and profiles defaults to
 * all of AuthProfile.entries.
 */
package com.dalvitro.evorag.ui

import com.dalvitro.evorag.auth.AuthProfile
import com.dalvitro.evorag.text.UiText

data class SessionUi(
    val status: LoginStatus,
    val profile: AuthProfile? = null,
    val message: UiText? = null,
    val busy: Boolean = false,
    val profiles: List<AuthProfile> = AuthProfile.entries,
)
