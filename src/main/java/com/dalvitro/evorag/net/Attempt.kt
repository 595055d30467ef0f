package com.dalvitro.evorag.net

// Result of one attempt at an operation: either its value, or a request to
// try again.
sealed interface Attempt<out T> {
    // The operation produced its result.
    data class Done<T>(val value: T) : Attempt<T>

    // The operation failed transiently and wants another attempt.
    data object Retry : Attempt<Nothing>
}
