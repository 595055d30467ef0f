/*
 * Maps a response status to an action: 403 notifies, other non-401 statuses proceed, and only the
 * first 401 before reset asks for re-login.
 */
package com.dalvitro.evorag.auth

class ApiAuthPolicy {
    private var reloginTried = false
    fun onResponse(status: Int): ApiAuthAction = when {
        status != 401 -> if (status == 403) ApiAuthAction.NOTIFY_FORBIDDEN else ApiAuthAction.PROCEED
        !reloginTried -> { reloginTried = true; ApiAuthAction.RELOGIN_ONCE }
        else -> ApiAuthAction.STOP_UNAUTHORIZED
    }
    fun reset() { reloginTried = false }
}
