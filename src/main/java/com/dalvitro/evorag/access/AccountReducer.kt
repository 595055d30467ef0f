package com.dalvitro.evorag.access

import com.dalvitro.evorag.R
import com.dalvitro.evorag.auth.RefreshOutcome
import com.dalvitro.evorag.search.ApiResult
import com.dalvitro.evorag.search.FailureKind
import com.dalvitro.evorag.text.text

/**
 * The pure decision core of the account-pending state: turns results into the next [AccountState] and the
 * [RecheckOutcome] of one check — including the auth boundary, so a rejected refresh token (login-required)
 * is never misread as an approval. All transitions are total over the input domain.
 */
object AccountReducer {

    /** Any protected-API call's result: an account-pending denial flips the state into pending. */
    fun observe(state: AccountState, result: ApiResult<*>): AccountState =
        if (result.isAccountPending) {
            // A cycle in flight keeps rechecking, so startRecheck cannot overlap it.
            state.copy(pending = true)
        } else {
            // Successes never clear pending here; only finishRecheck does.
            state
        }

    /** Document calls are gated while the approval wait is active. */
    fun allowsDocumentCall(state: AccountState): Boolean = !state.pending

    /** A cycle may start only from the idle pending state (no overlapping cycle); the previous note is cleared. */
    fun startRecheck(state: AccountState): AccountState =
        if (state.pending && !state.rechecking) state.copy(rechecking = true, note = null) else state

    /**
     * Resolve one cycle: [refresh] is the token refresh outcome; [me] the retried call's result, if any.
     * A rejected refresh token means this device is no longer authenticated: that is login-required,
     * regardless of what [me] would say.
     */
    fun outcome(refresh: RefreshOutcome, me: ApiResult<Unit>?): RecheckOutcome = when {
        // Checked first, so a rejected refresh wins even when me is Ok.
        refresh == RefreshOutcome.REJECTED -> RecheckOutcome.LOGIN_REQUIRED
        // Any other refresh outcome, or no retried call, falls through to UNREACHABLE.
        refresh == RefreshOutcome.REFRESHED && me != null -> when {
            me is ApiResult.Ok<*> -> RecheckOutcome.APPROVED
            me.isAccountPending -> RecheckOutcome.STILL_PENDING
            // A generic forbidden or any other failure ends as UNREACHABLE, not login-required.
            me is ApiResult.Failure && me.kind == FailureKind.UNAUTHORIZED -> RecheckOutcome.LOGIN_REQUIRED
            else -> RecheckOutcome.UNREACHABLE
        }
        else -> RecheckOutcome.UNREACHABLE
    }

    /**
     * Apply a cycle's outcome. APPROVED and LOGIN_REQUIRED clear the pending state; STILL_PENDING and
     * UNREACHABLE stay pending with a note describing the outcome.
     */
    fun finishRecheck(state: AccountState, outcome: RecheckOutcome): AccountState = when (outcome) {
        // Both reset to the default state, dropping pending and the note.
        RecheckOutcome.APPROVED, RecheckOutcome.LOGIN_REQUIRED -> AccountState()
        RecheckOutcome.STILL_PENDING -> state.copy(
            pending = true, rechecking = false, note = text(R.string.rag_pending_still),
        )
        RecheckOutcome.UNREACHABLE -> state.copy(
            pending = true, rechecking = false, note = text(R.string.rag_pending_unreachable),
        )
    }
}
