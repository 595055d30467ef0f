package com.dalvitro.evorag.push

/**
 * Registration lifecycle coordinator: the device follows the signed-in user.
 * Every method is best-effort: push being unavailable yields null instead of
 * breaking login or logout.
 */
class PushRegistrar(
    private val backend: PushBackend,
    private val tokens: PushTokenStore,
) {
    /** Mint (or reuse the stored) token and register it for the signed-in user. */
    fun onLogin(api: DeviceApi, appVersion: String): DeviceResult? {
        if (!backend.available) return null
        // A fetch that throws, or yields a token failing validToken, counts as no fresh token, so
        // the stored one is tried instead.
        val minted = runCatching { backend.fetchToken() }.getOrNull()?.takeIf(HttpDeviceApi::validToken)
        val token = if (minted != null) {
            tokens.save(minted)
            minted
        } else {
            // With neither a fresh nor a stored valid token there is nothing to register, and
            // login continues without push.
            tokens.token() ?: return null
        }
        return api.register(token, appVersion)
    }

    /** The push token rotated: persist it and re-register while a session exists. */
    fun onNewToken(token: String, api: DeviceApi?, appVersion: String): DeviceResult? {
        if (!backend.available || !HttpDeviceApi.validToken(token)) return null
        tokens.save(token)
        // With no session (null api) the token is still saved, so a later onLogin can register it.
        return api?.register(token, appVersion)
    }

    /** Forget the stored token locally. Returns what to unregister. */
    fun detach(): String? {
        val token = tokens.token()
        tokens.clear()
        return token
    }

    /** Delete the backend token and dissociate it server-side. */
    fun unregister(token: String?, api: DeviceApi): DeviceResult? {
        if (!backend.available) return null
        runCatching { backend.deleteToken() }
        // A null token skips the server call; a throwing unregister becomes UNAVAILABLE after the
        // backend delete was already attempted.
        return token?.let { runCatching { api.unregister(it) }.getOrElse { DeviceResult.UNAVAILABLE } }
    }

    /** Keeps the token out of string output. */
    override fun toString(): String = "PushRegistrar"
}
