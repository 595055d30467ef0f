/*
 * Serializable page of DocumentItem entries with an optional, defaultable next cursor.
 */
package com.dalvitro.evorag.search

import kotlinx.serialization.Serializable

@Serializable
data class DocumentPage(
    val documents: List<DocumentItem> = emptyList(),
    val nextCursor: String? = null,
)
