/*
 * Declares registering and removing a push token, each reporting a DeviceResult.
 */
package com.dalvitro.evorag.push

/** Регистрация push-токена на сервере. */
interface DeviceApi {
    fun register(token: String, appVersion: String): DeviceResult
    fun unregister(token: String): DeviceResult
}
