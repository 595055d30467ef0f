package com.dalvitro.evorag.net

import android.os.Handler
import android.os.SystemClock

/** Таймеры на [Handler]. */
class HandlerScheduler(private val handler: Handler) : Scheduler {
    // The clock the Handler runs its delays by, so elapsed times agree with the timers.
    override fun nowMillis(): Long = SystemClock.uptimeMillis()

    override fun schedule(delayMs: Long, task: () -> Unit): Cancelable {
        val runnable = Runnable(task)
        handler.postDelayed(runnable, delayMs)
        // Each call gets its own Runnable, so cancel removes only this timer.
        return Cancelable { handler.removeCallbacks(runnable) }
    }
}
