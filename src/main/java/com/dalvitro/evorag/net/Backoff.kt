package com.dalvitro.evorag.net

import kotlin.math.roundToLong

// Capped exponential backoff with jitter.
object Backoff {
    // Delay before each attempt, indexed by the failure count just seen: the
    // first retry fires immediately, then 1s, 2s, 4s, 8s, 16s, then holds at
    // the 30s cap.
    val STEPS_MS = longArrayOf(0, 1_000, 2_000, 4_000, 8_000, 16_000, 30_000)

    // Largest delay ever produced — the cap the schedule holds at.
    const val MAX_MS = 30_000L

    // Jitter half-width: each nonzero delay is spread by +/- this fraction.
    const val JITTER = 0.2

    // Jittered delay before the next attempt. `failures` is how many calls
    // have failed so far (>= 1); `unit` is a value in [-1, 1] supplied by the
    // caller. Never exceeds MAX_MS, never negative.
    fun delayMs(failures: Int, unit: Double): Long {
        // Counts below 1 clamp to the first, immediate step. Seven or more hold at the cap.
        val base = STEPS_MS[(failures - 1).coerceIn(0, STEPS_MS.size - 1)]
        if (base == 0L) return 0L
        // Example: failures 3, unit 0.5 gives 2000 × 1.1 = 2200 ms.
        val jittered = base * (1.0 + JITTER * unit.coerceIn(-1.0, 1.0))
        // Jitter on the 30s step can reach 36s, so it is cut back to MAX_MS.
        return jittered.roundToLong().coerceAtMost(MAX_MS)
    }
}
