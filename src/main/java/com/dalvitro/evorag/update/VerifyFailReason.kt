package com.dalvitro.evorag.update

/** Structured only — deliberately no hash-value fields. */
enum class VerifyFailReason {
    /**
     * Bare constants with no payload; UpdateRunner runs cleanup for every reason alike.
     */
    VERSION_MALFORMED,
    SIGNATURE_MISSING,
    SIGNATURE_INVALID,
    SUMS_MALFORMED,
    VERSION_MISMATCH,
    FILE_NOT_LISTED,
    HASH_MISMATCH,
}
