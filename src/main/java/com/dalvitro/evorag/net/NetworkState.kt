package com.dalvitro.evorag.net

/** Есть ли у телефона сеть прямо сейчас. */
fun interface NetworkState {
    /**
     * Called while the manager holds its lock, on every attempt and publish.
     */
    fun isAvailable(): Boolean
}
