/*
 * Implements Scheduler with wall-clock time and delayed Handler posts. Each cancel removes only
 * the Runnable created for that call.
 */
package com.dalvitro.evorag.net

import android.os.Handler

/** Таймеры на [Handler]. */
class HandlerScheduler(private val handler: Handler) : Scheduler {
    override fun nowMillis(): Long = System.currentTimeMillis()

    override fun schedule(delayMs: Long, task: () -> Unit): Cancelable {
        val runnable = Runnable(task)
        handler.postDelayed(runnable, delayMs)
        return Cancelable { handler.removeCallbacks(runnable) }
    }
}
