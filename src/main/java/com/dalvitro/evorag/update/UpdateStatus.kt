/*
 * Sealed set of update-check outcomes; UpdateRunner returns them and runs its cleanup only for
 * VerifyFailed.
 */
package com.dalvitro.evorag.update

sealed interface UpdateStatus {
    data object None : UpdateStatus
    data class Available(val version: String) : UpdateStatus
    data class Downloaded(val version: String, val path: String) : UpdateStatus
    data class VerifyFailed(val reason: VerifyFailReason) : UpdateStatus
    data object NetworkFailed : UpdateStatus
}
