/*
 * Unit-tests AccountReducer, the pure transitions for the "account pending" wait. observe marks
 * the account pending; allowsDocumentCall gates document calls on that flag; startRecheck begins a
 * recheck; outcome classifies a token refresh plus a probe result; finishRecheck ends the recheck.
 * Each test builds AccountState values directly. assertSame checks that a transition with nothing
 * to change returns the very same instance, while assertEquals compares field values.
 */
package com.dalvitro.evorag.access

import com.dalvitro.evorag.R
import com.dalvitro.evorag.auth.RefreshOutcome
import com.dalvitro.evorag.search.ApiResult
import com.dalvitro.evorag.search.FailureKind
import com.dalvitro.evorag.text.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountReducerTest {
    /**
     * The only failure the reducer treats as account pending: the FORBIDDEN kind together with the
     * exact "account_pending" code.
     */
    private val pendingDenial = ApiResult.Failure(FailureKind.FORBIDDEN, "account_pending")
    private val ok = ApiResult.Ok(Unit)

    @Test
    fun onlyTheAccountPendingDenialGatesDocuments() {
        val idle = AccountState()
        // A FORBIDDEN failure with another code, or the pending code under BAD_REQUEST, leaves the
        // state untouched, so both parts of the match are needed.
        assertSame(idle, AccountReducer.observe(idle, ApiResult.Failure(FailureKind.FORBIDDEN, "forbidden")))
        assertSame(idle, AccountReducer.observe(idle, ApiResult.Failure(FailureKind.BAD_REQUEST, "account_pending")))
        assertTrue(AccountReducer.allowsDocumentCall(idle))

        // Observed while a recheck runs, the denial sets pending and keeps rechecking as it was.
        val pending = AccountReducer.observe(AccountState(rechecking = true), pendingDenial)
        assertEquals(AccountState(pending = true, rechecking = true), pending)
        assertFalse(AccountReducer.allowsDocumentCall(pending))
        // A success elsewhere does not end the wait.
        assertSame(pending, AccountReducer.observe(pending, ok))
    }

    @Test
    fun recheckStartsOnceFromIdlePending() {
        // Starting a recheck drops the earlier note and sets rechecking, as the expected value
        // shows.
        val noted = AccountState(pending = true, note = text(R.string.rag_pending_still))
        val started = AccountReducer.startRecheck(noted)
        assertEquals(AccountState(pending = true, rechecking = true), started)
        // A second start while already rechecking, or a start when not pending, returns the same
        // instance, so a recheck is started only once.
        assertSame(started, AccountReducer.startRecheck(started))
        val notPending = AccountState()
        assertSame(notPending, AccountReducer.startRecheck(notPending))
    }

    @Test
    fun outcomeHonoursTheAuthBoundary() {
        // A REJECTED refresh gives LOGIN_REQUIRED even though the probe succeeded, so the refresh
        // result decides before the probe.
        assertEquals(RecheckOutcome.LOGIN_REQUIRED, AccountReducer.outcome(RefreshOutcome.REJECTED, ok))
        assertEquals(RecheckOutcome.APPROVED, AccountReducer.outcome(RefreshOutcome.REFRESHED, ok))
        assertEquals(RecheckOutcome.STILL_PENDING, AccountReducer.outcome(RefreshOutcome.REFRESHED, pendingDenial))
        // UNAUTHORIZED means login again, but a FORBIDDEN without the pending code counts as
        // UNREACHABLE, like a network failure.
        assertEquals(RecheckOutcome.LOGIN_REQUIRED, AccountReducer.outcome(RefreshOutcome.REFRESHED, ApiResult.Failure(FailureKind.UNAUTHORIZED)))
        assertEquals(RecheckOutcome.UNREACHABLE, AccountReducer.outcome(RefreshOutcome.REFRESHED, ApiResult.Failure(FailureKind.FORBIDDEN)))
        assertEquals(RecheckOutcome.UNREACHABLE, AccountReducer.outcome(RefreshOutcome.REFRESHED, ApiResult.Failure(FailureKind.NETWORK)))
        assertEquals(RecheckOutcome.UNREACHABLE, AccountReducer.outcome(RefreshOutcome.TRANSIENT, ok))
        // A missing probe result after a good refresh is also UNREACHABLE.
        assertEquals(RecheckOutcome.UNREACHABLE, AccountReducer.outcome(RefreshOutcome.REFRESHED, null))
    }

    @Test
    fun finishingClearsOrNotesTheWait() {
        val checking = AccountState(pending = true, rechecking = true)
        // APPROVED and LOGIN_REQUIRED both reset to the default state, ending the wait entirely.
        assertEquals(AccountState(), AccountReducer.finishRecheck(checking, RecheckOutcome.APPROVED))
        assertEquals(AccountState(), AccountReducer.finishRecheck(checking, RecheckOutcome.LOGIN_REQUIRED))
        // STILL_PENDING and UNREACHABLE keep pending, clear rechecking and each leave its own note
        // for the screen.
        assertEquals(
            AccountState(pending = true, note = text(R.string.rag_pending_still)),
            AccountReducer.finishRecheck(checking, RecheckOutcome.STILL_PENDING),
        )
        assertEquals(
            AccountState(pending = true, note = text(R.string.rag_pending_unreachable)),
            AccountReducer.finishRecheck(checking, RecheckOutcome.UNREACHABLE),
        )
    }
}
