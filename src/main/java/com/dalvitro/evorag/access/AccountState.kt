package com.dalvitro.evorag.access

import com.dalvitro.evorag.text.UiText

/**
 * The account-access state. [pending] means the backend refused a protected call with `account_pending`
 * and no approval has been confirmed since. [rechecking] flags an in-flight cycle. [note] carries the
 * outcome copy of the last cycle.
 */
data class AccountState(
    val pending: Boolean = false,
    val rechecking: Boolean = false,
    val note: UiText? = null,
)
