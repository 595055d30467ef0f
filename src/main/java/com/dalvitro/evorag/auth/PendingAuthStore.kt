package com.dalvitro.evorag.auth

/**
 * The short-lived holder for a [PendingLogin]: the launch flow [begin]s it and the
 * callback [take]s it exactly once. [take] is atomic (clear-and-return under a lock), so
 * a duplicate or replayed callback finds nothing pending.
 */
class PendingAuthStore {
    @Volatile
    private var pending: PendingLogin? = null

    @Synchronized
    fun begin(login: PendingLogin) {
        pending = login
    }

    /** Atomically returns the pending login and clears it; null when none is pending. */
    @Synchronized
    fun take(): PendingLogin? {
        val current = pending
        pending = null
        return current
    }

    val isEmpty: Boolean get() = pending == null

    override fun toString(): String = "PendingAuthStore(empty=$isEmpty)"
}
