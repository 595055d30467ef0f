/*
 * Answers NetworkState from ConnectivityManager: the phone is online when its active network is
 * capable of reaching the internet.
 */
package com.dalvitro.evorag.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** [NetworkState] read from [ConnectivityManager] on every call. */
class AndroidNetworkState(context: Context) : NetworkState {
    private val manager: ConnectivityManager? =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)

    override fun isAvailable(): Boolean {
        val manager = manager ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
