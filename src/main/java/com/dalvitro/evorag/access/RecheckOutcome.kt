package com.dalvitro.evorag.access

/** One recheck cycle's verdict, as decided by [AccountReducer.outcome]. */
enum class RecheckOutcome {
    /** The token was refreshed and the retried call succeeded. */
    APPROVED,
    /** The token was refreshed but the call is still denied as account-pending: keep waiting. */
    STILL_PENDING,
    /** The refresh token was rejected or the call answered unauthorized: back to login. */
    LOGIN_REQUIRED,
    /** The recheck could not complete. */
    UNREACHABLE,
}
