package com.dalvitro.evorag.search

import kotlinx.serialization.Serializable

/**
 * Coverage metadata for a search result. `truncated` marks a cut-off result;
 * a non-null `nextCursor` means further results can still be fetched.
 */
@Serializable
data class Coverage(
    val truncated: Boolean = false,
    val evidenceCount: Int = 0,
    val cutoffReason: String? = null,
    val scanExhausted: Boolean = true,
    val nextCursor: String? = null,
)
