package com.dalvitro.evorag.search

import kotlinx.serialization.Serializable

/**
 * Profile fields parsed from `GET /api/me`. All fields are optional.
 *
 * toString reports counts only, no identity field, so identity (email/name)
 * cannot reach a log message.
 */
@Serializable
data class MeInfo(
    val displayName: String? = null,
    val username: String? = null,
    val email: String? = null,
    val groups: List<String> = emptyList(),
) {
    /**
     * Group names are omitted too; only the list size is shown.
     */
    override fun toString() = "MeInfo[groups=${groups.size}]"
}
