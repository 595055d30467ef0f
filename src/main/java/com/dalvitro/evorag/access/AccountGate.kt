package com.dalvitro.evorag.access

import com.dalvitro.evorag.search.ApiResult
import com.dalvitro.evorag.search.FailureKind

/** The error code of the backend's account-pending denial (a forbidden response). */
const val ACCOUNT_PENDING_CODE = "account_pending"

/** True when a protected-API result is the backend's account-pending denial (not a generic 403). */
val ApiResult<*>.isAccountPending: Boolean
    get() = this is ApiResult.Failure &&
        kind == FailureKind.FORBIDDEN &&
        code == ACCOUNT_PENDING_CODE
