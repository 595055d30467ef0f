package com.dalvitro.evorag.auth

/**
 * The outcome of a refresh attempt. [REJECTED] means the refresh was refused; [TRANSIENT]
 * is a failure that may succeed on a later retry.
 */
enum class RefreshOutcome { REFRESHED, REJECTED, TRANSIENT }
