package com.dalvitro.evorag.auth

/**
 * Outcome of a discovery fetch. Kept distinct from [DiscoveryRejection] so
 * callers can tell "the stack is unreachable" from "the document was refused".
 */
sealed interface DiscoveryResult {
    data class Accepted(val discovery: OidcDiscovery) : DiscoveryResult

    data class Rejected(val reason: DiscoveryRejection) : DiscoveryResult

    /**
     * Unreachable carries its own reason type, separate from any DiscoveryRejection.
     */
    data class Unreachable(val reason: UnreachableReason) : DiscoveryResult
}
