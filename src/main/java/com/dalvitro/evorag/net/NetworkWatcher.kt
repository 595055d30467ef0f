/*
 * Forwards default-network availability and loss from ConnectivityManager to the two constructor
 * lambdas. start registers one callback object and stop unregisters that same object, while the
 * registered flag stops a repeated start or stop from acting twice.
 */
package com.dalvitro.evorag.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Подписка на события сети через [ConnectivityManager.registerDefaultNetworkCallback].
 * После [start] нужен [stop], чтобы снять callback.
 */
class NetworkWatcher(
    context: Context,
    private val onAvailable: () -> Unit,
    private val onLost: () -> Unit,
) {
    private var registered = false
    private val manager: ConnectivityManager? =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)
    /**
     * One callback instance is kept so that stop unregisters exactly the object that start
     * registered.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = this@NetworkWatcher.onAvailable()
        override fun onLost(network: Network) = this@NetworkWatcher.onLost()
    }

    fun start() {
        if (registered) return
        // Считается зарегистрированным, если регистрация не бросила исключение.
        registered = runCatching { manager?.registerDefaultNetworkCallback(callback) }.isSuccess
    }

    fun stop() {
        if (!registered) return
        runCatching { manager?.unregisterNetworkCallback(callback) }
        registered = false
    }
}
