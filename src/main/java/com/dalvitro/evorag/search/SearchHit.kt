/*
 * Holds one serializable search result: a document chunk with its ordinal, optional heading and
 * page, and score.
 */
package com.dalvitro.evorag.search

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any key still decodes.
 */
@Serializable
data class SearchHit(
    val documentId: String = "",
    val documentTitle: String = "",
    val chunkOrdinal: Int = 0,
    val text: String = "",
    val heading: String? = null,
    val page: Int? = null,
    val score: Double = 0.0,
)
