package com.dalvitro.evorag.net

// A running operation that can be cancelled.
fun interface Cancelable {
    /**
     * A fun interface, so a plain lambda can supply the cancel action.
     */
    fun cancel()
}
