/*
 * The outcomes ApiAuthPolicy maps an HTTP response status to.
 */
package com.dalvitro.evorag.auth

enum class ApiAuthAction { PROCEED, RELOGIN_ONCE, STOP_UNAUTHORIZED, NOTIFY_FORBIDDEN }
