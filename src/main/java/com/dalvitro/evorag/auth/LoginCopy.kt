package com.dalvitro.evorag.auth

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text

/**
 * Texts for the login outcomes, as resources, so every language is served rather than only
 * English. Each typed reason maps to its own resource.
 */
object LoginCopy {

    /** The message for a begin-login outcome the user has to act on. */
    fun of(reason: BeginFailure): UiText = when (reason) {
        // A missing target, a blank client id and an address with no provider all show the same
        // no-realm text.
        BeginFailure.INVALID_CONFIGURATION -> text(R.string.common_login_no_realm)
        BeginFailure.ADDRESS_NOT_FOUND -> text(R.string.common_login_no_realm)
        BeginFailure.UNAVAILABLE -> text(R.string.common_login_error_unreachable)
        // A server error gets the generic text, not the unreachable one, even though begin reports
        // it separately.
        BeginFailure.SERVER_ERROR,
        BeginFailure.ISSUER_MISMATCH,
        BeginFailure.BAD_DISCOVERY,
        BeginFailure.PKCE_UNSUPPORTED -> text(R.string.common_login_error_generic)
    }

    /** The message for a failed login completion. */
    fun of(reason: CallbackFailure): UiText = when (reason) {
        // Any error the provider returns is shown as a cancelled login.
        CallbackFailure.PROVIDER_ERROR -> text(R.string.common_login_error_cancelled)
        CallbackFailure.UNAVAILABLE -> text(R.string.common_login_error_unreachable)
        CallbackFailure.SCHEME_OR_PATH_MISMATCH,
        CallbackFailure.STATE_MISSING,
        CallbackFailure.STATE_MISMATCH,
        CallbackFailure.STATE_ALREADY_USED,
        CallbackFailure.CODE_MISSING,
        CallbackFailure.EXCHANGE_REJECTED -> text(R.string.common_login_error_generic)
    }

    /**
     * Every profile other than ORGANIZATION gets the personal label.
     */
    fun profileLabel(profile: AuthProfile): UiText = text(
        if (profile == AuthProfile.ORGANIZATION) R.string.common_login_env_org
        else R.string.common_login_env_personal,
    )
}
