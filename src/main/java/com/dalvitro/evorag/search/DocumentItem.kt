/*
 * Serializable document record; every field has a default, so absent keys still decode.
 */
package com.dalvitro.evorag.search

import kotlinx.serialization.Serializable

@Serializable
data class DocumentItem(
    val documentId: String = "",
    val title: String = "",
    val sourceType: String? = null,
    val sourceRef: String? = null,
    val format: String? = null,
    val indexedAt: String? = null,
)
