/*
 * Sends push-token registration and removal to the server as JSON POST requests and maps each
 * reply to a DeviceResult. Both public calls check the token locally and then share post. post
 * reads the current access token, sends the request and asks a fresh ApiAuthPolicy what to do with
 * the status code. After a successful refresh, it runs another round with a newly read token.
 */
package com.dalvitro.evorag.push

import com.dalvitro.evorag.auth.ApiAuthAction
import com.dalvitro.evorag.auth.ApiAuthPolicy
import com.dalvitro.evorag.auth.isHttpsUrl
import com.dalvitro.evorag.search.HttpTransport
import com.dalvitro.evorag.search.UrlConnectionTransport
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `POST /api/devices` (`platform`, `token`, `appVersion`) и
 * `POST /api/devices/unregister` (только `token`) с `Bearer`-токеном.
 *
 * Базовый URL принимается только `https`; иначе все вызовы возвращают
 * [DeviceResult.UNAVAILABLE].
 */
class HttpDeviceApi(
    baseUrl: String?,
    private val tokenProvider: () -> String?,
    private val refreshToken: () -> Boolean,
    private val transport: HttpTransport = UrlConnectionTransport,
) : DeviceApi {

    /**
     * This is null unless isHttpsUrl accepts the trimmed value. The trailing slash is dropped so
     * that root plus "/api/devices" never has a double slash.
     */
    private val base: String? =
        baseUrl?.trim()?.trimEnd('/')?.takeIf { isHttpsUrl(it) }

    override fun register(token: String, appVersion: String): DeviceResult {
        // A blank or too-long token returns REJECTED without touching the network; for example, a
        // 4097-character token fails the TOKEN_MAX check.
        if (!validToken(token)) return DeviceResult.REJECTED
        return post(
            "/api/devices",
            buildJsonObject {
                put("platform", PLATFORM)
                put("token", token)
                put("appVersion", appVersion.take(VERSION_MAX))
            }.toString(),
        )
    }

    override fun unregister(token: String): DeviceResult {
        if (!validToken(token)) return DeviceResult.REJECTED
        return post("/api/devices/unregister", buildJsonObject { put("token", token) }.toString())
    }

    private fun post(path: String, json: String): DeviceResult {
        val root = base ?: return DeviceResult.UNAVAILABLE
        // The body is encoded once, so a retried round sends the same bytes.
        val bytes = json.toByteArray(Charsets.UTF_8)
        val policy = ApiAuthPolicy()
        while (true) {
            // The token is read again on each round, so the next request picks up the result of a
            // successful refreshToken.
            val tok = tokenProvider()?.takeIf(String::isNotBlank)
                ?: return DeviceResult.NEED_LOGIN
            val reply = try {
                transport.post(
                    url = root + path,
                    headers = mapOf(
                        "Content-Type" to "application/json",
                        "Accept" to "application/json",
                        "Authorization" to "Bearer $tok",
                    ),
                    body = bytes,
                )
            } catch (_: Exception) {
                // Any transport exception is reported as UNAVAILABLE instead of being thrown.
                return DeviceResult.UNAVAILABLE
            }
            when (policy.onResponse(reply.status)) {
                // Одна попытка обновить токен и повторить запрос.
                ApiAuthAction.RELOGIN_ONCE -> {
                    val refreshed = try {
                        refreshToken()
                    } catch (_: Exception) {
                        // An exception while refreshing counts as a failed refresh and ends in
                        // NEED_LOGIN.
                        false
                    }
                    if (refreshed) continue else return DeviceResult.NEED_LOGIN
                }
                ApiAuthAction.STOP_UNAUTHORIZED -> return DeviceResult.NEED_LOGIN
                ApiAuthAction.NOTIFY_FORBIDDEN -> return DeviceResult.FORBIDDEN
                ApiAuthAction.PROCEED -> return when (reply.status) {
                    // Only 204 counts as success; for example, a 200 or 500 reply returns
                    // UNAVAILABLE.
                    204 -> DeviceResult.OK
                    400, 413 -> DeviceResult.REJECTED
                    else -> DeviceResult.UNAVAILABLE
                }
            }
        }
    }

    companion object {
        const val PLATFORM = "android"

        const val TOKEN_MAX = 4096
        private const val VERSION_MAX = 100

        /** Проверка токена до обращения к сети. */
        fun validToken(token: String): Boolean = token.isNotBlank() && token.length <= TOKEN_MAX
    }

    // Базовый URL в строковое представление не попадает.
    override fun toString(): String = "HttpDeviceApi"
}
