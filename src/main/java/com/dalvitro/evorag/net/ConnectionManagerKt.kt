@file:JvmName("ConnectionManagerKt")

package com.dalvitro.evorag.net

import com.dalvitro.evorag.search.ApiResult
import com.dalvitro.evorag.search.FailureKind

/**
 * Раскладка результата по смыслу для менеджера.
 *
 * [FailureKind.NETWORK] и [FailureKind.SERVER] — повтор, всё остальное — готовый результат.
 */
fun <T> ApiResult<T>.toAttempt(): Attempt<ApiResult<T>> =
    when (this) {
        is ApiResult.Failure ->
            when (kind) {
                // Network and server failures are retried; other failures are final and go to
                // onDone.
                FailureKind.NETWORK, FailureKind.SERVER -> Attempt.Retry
                else -> Attempt.Done(this)
            }
        else -> Attempt.Done(this)
    }
