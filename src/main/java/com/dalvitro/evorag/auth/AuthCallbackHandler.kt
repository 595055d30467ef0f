/*
 * Checks a login redirect URI and turns it into tokens or a closed failure reason. handle checks
 * the scheme and path, takes the pending login, and compares the state in constant time. It then
 * passes the code to the exchange function and maps that result.
 */
package com.dalvitro.evorag.auth

import java.security.MessageDigest

class AuthCallbackHandler(
    private val pending: PendingAuthStore,
    private val exchange: (PendingLogin, String) -> TokenResult,
    private val loginScheme: String = RedirectSpec.SCHEME,
    private val loginPath: String = RedirectSpec.LOGIN_PATH,
) {
    fun handle(rawUri: String?): CallbackResult {
        val parsed = ParsedCallback.parse(rawUri)
        if (parsed == null || parsed.scheme != loginScheme || parsed.path != loginPath) {
            return CallbackResult.Failure(CallbackFailure.SCHEME_OR_PATH_MISMATCH)
        }
        // take runs before the query is read, so a callback rejected below still follows it. A
        // null from take is reported as STATE_ALREADY_USED.
        val login = pending.take() ?: return CallbackResult.Failure(CallbackFailure.STATE_ALREADY_USED)
        val params = OidcRequests.parseQuery(parsed.query) ?: return CallbackResult.Failure(CallbackFailure.STATE_MISSING)
        val state = params["state"] ?: return CallbackResult.Failure(CallbackFailure.STATE_MISSING)
        if (!constantTimeEquals(state, login.pkce.state)) return CallbackResult.Failure(CallbackFailure.STATE_MISMATCH)
        // State is checked before error, so a provider error is reported only for a callback whose
        // state matches.
        if (params.containsKey("error")) return CallbackResult.Failure(CallbackFailure.PROVIDER_ERROR)
        val code = params["code"]?.takeIf { it.isNotBlank() }
            ?: return CallbackResult.Failure(CallbackFailure.CODE_MISSING)
        // Only a SERVER token failure maps to UNAVAILABLE; every other reason becomes
        // EXCHANGE_REJECTED.
        return when (val result = exchange(login, code)) {
            is TokenResult.Success -> CallbackResult.Success(result.tokens, login.profile)
            is TokenResult.Failure -> CallbackResult.Failure(
                if (result.reason == TokenFailure.SERVER) CallbackFailure.UNAVAILABLE else CallbackFailure.EXCHANGE_REJECTED,
            )
        }
    }

    // Constant-time state comparison so a mismatch cannot be probed for
    // progressively-matching prefixes via response timing. MessageDigest.isEqual
    // does not early-return on the first differing byte.
    private fun constantTimeEquals(a: String, b: String): Boolean {
        val ba = a.toByteArray(Charsets.UTF_8)
        val bb = b.toByteArray(Charsets.UTF_8)
        return MessageDigest.isEqual(ba, bb)
    }
}
