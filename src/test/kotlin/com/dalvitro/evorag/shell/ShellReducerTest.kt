/*
 * Checks ShellReducer's back handling against one shared BackExitPolicy. Back on Library or
 * Settings returns to Search. On Search, a first press shows the exit hint and a second press
 * inside the policy's window exits. Times are passed in milliseconds so the window can be traced.
 */
package com.dalvitro.evorag.shell

import com.dalvitro.evorag.BackExitPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ShellReducerTest {
    private val policy = BackExitPolicy()

    private fun back(state: ShellState, at: Long) = ShellReducer.back(state, policy, at)

    @Test
    fun backOnAnotherTabReturnsToSearchWithoutArmingTheExit() {
        for (tab in listOf(Destination.LIBRARY, Destination.SETTINGS)) {
            val (state, result) = back(ShellState(tab, exitHint = true), 1_000)
            assertEquals(BackResult.NAVIGATED, result)
            assertEquals(ShellState(Destination.SEARCH), state)
        }
        // Those presses did not arm the policy: the first back on Search only hints.
        assertEquals(BackResult.SHOW_HINT, back(ShellState(), 1_500).second)
    }

    @Test
    fun onSearchASecondBackWithinTheWindowExits() {
        val (hinted, first) = back(ShellState(), 1_000)
        assertEquals(BackResult.SHOW_HINT, first)
        assertEquals(true, hinted.exitHint)
        // The second press 2000 ms after the first still exits and clears the hint.
        val (left, second) = back(hinted, 3_000)
        assertEquals(BackResult.EXIT, second)
        assertFalse(left.exitHint)
        // Exiting disarms; a late press or a clock set back hints anew.
        assertEquals(BackResult.SHOW_HINT, back(left, 3_100).second)
        assertEquals(BackResult.SHOW_HINT, back(left, 5_101).second)
        assertEquals(BackResult.SHOW_HINT, back(left, 5_000).second)
        assertEquals(BackResult.EXIT, back(left, 6_000).second)
    }

    @Test
    fun selectingATabOrTheExpiryHidesTheHint() {
        val hinted = ShellState(exitHint = true)
        // Selecting a tab or expiring the hint both clear exitHint.
        assertEquals(ShellState(Destination.LIBRARY), ShellReducer.select(hinted, Destination.LIBRARY))
        assertEquals(ShellState(), ShellReducer.hintExpired(hinted))
    }
}
