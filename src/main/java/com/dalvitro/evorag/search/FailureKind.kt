package com.dalvitro.evorag.search

/**
 * Categories of backend failures shown to the user.
 */
enum class FailureKind {
    /**
     * Each constant needs its own branch in FailureCopy.of, which has no fallback message.
     */
    UNAUTHORIZED,
    FORBIDDEN,
    BAD_REQUEST,
    RATE_LIMITED,
    SERVER,
    BAD_RESPONSE,
    NETWORK,
    NOT_CONFIGURED,
}
