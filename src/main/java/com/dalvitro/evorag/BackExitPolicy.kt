package com.dalvitro.evorag

/**
 * Back-to-exit decision as a clock-injected state machine.
 *
 * First back → arm + surface the hint ([HINT_RES]); a second back inside [windowMillis] → EXIT and disarm.
 * A back outside the window re-arms (a fresh hint), so stale arming never forgives a later first-back.
 */
class BackExitPolicy(private val windowMillis: Long = DEFAULT_WINDOW_MILLIS) {

    enum class Action { SHOW_HINT, EXIT }

    private var lastHintAt: Long? = null

    fun onBack(nowMillis: Long): Action {
        val previous = lastHintAt
        // The window is inclusive and rejects negative gaps. With a hint at 1000, a back at 3000
        // exits, while a back at 3001 or 500 re-hints.
        return if (previous != null && nowMillis - previous in 0..windowMillis) {
            // Disarmed so the next back starts a new hint.
            lastHintAt = null
            Action.EXIT
        } else {
            lastHintAt = nowMillis
            Action.SHOW_HINT
        }
    }

    companion object {
        const val DEFAULT_WINDOW_MILLIS: Long = 2_000L

        /** String resource of the back-exit hint. */
        val HINT_RES: Int = R.string.rag_back_hint
    }
}
