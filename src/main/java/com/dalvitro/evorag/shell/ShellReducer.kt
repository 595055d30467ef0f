/*
 * Pure transitions over ShellState, where choosing a tab or expiring the hint clears exitHint, and
 * back returns to the start destination before it asks the exit policy anything.
 */
package com.dalvitro.evorag.shell

import com.dalvitro.evorag.BackExitPolicy

/** Android 非依存の純粋な遷移関数。 */
object ShellReducer {
    fun select(state: ShellState, destination: Destination): ShellState =
        state.copy(destination = destination, exitHint = false)

    fun hintExpired(state: ShellState): ShellState = state.copy(exitHint = false)

    fun back(state: ShellState, policy: BackExitPolicy, nowMillis: Long): Pair<ShellState, BackResult> =
        if (state.destination != Destination.start) {
            Pair(state.copy(destination = Destination.start, exitHint = false), BackResult.NAVIGATED)
        } else when (policy.onBack(nowMillis)) {
            BackExitPolicy.Action.EXIT -> Pair(state.copy(exitHint = false), BackResult.EXIT)
            BackExitPolicy.Action.SHOW_HINT -> Pair(state.copy(exitHint = true), BackResult.SHOW_HINT)
        }
}
