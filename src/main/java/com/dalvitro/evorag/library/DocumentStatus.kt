package com.dalvitro.evorag.library

import com.dalvitro.evorag.search.DocumentItem

/**
 * The indexing status shown on a document card, derived from [DocumentItem.indexedAt]
 * (null or blank = not yet indexed).
 */
enum class DocumentStatus {
    INDEXED,
    INDEXING;

    companion object {
        /**
         * Any non-blank indexedAt counts as indexed, even if it is not a date. Whitespace counts
         * as not yet indexed.
         */
        fun of(item: DocumentItem): DocumentStatus =
            if (item.indexedAt.isNullOrBlank()) INDEXING else INDEXED
    }
}
