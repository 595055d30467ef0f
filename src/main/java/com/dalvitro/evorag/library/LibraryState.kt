package com.dalvitro.evorag.library

import com.dalvitro.evorag.search.DocumentItem
import com.dalvitro.evorag.search.FailureKind

/**
 * Defaults describe a library that has not loaded yet: IDLE, no items, no failure.
 */
data class LibraryState(
    val phase: LibraryPhase = LibraryPhase.IDLE,
    val items: List<DocumentItem> = emptyList(),
    // nextCursor == null with phase LOADED means there are no further pages.
    val nextCursor: String? = null,
    // Failure of the library load, if any.
    val error: FailureKind? = null,
    // A next page is being fetched.
    val loadingMore: Boolean = false,
    // Deletion: the confirmation dialog's target, the in-flight delete's id,
    // and the last failure's reason.
    val pendingDelete: DocumentItem? = null,
    val deletingId: String? = null,
    val deleteError: FailureKind? = null,
) {
    // The library only counts as empty once it has loaded.
    val isEmpty: Boolean
        get() = phase == LibraryPhase.LOADED && items.isEmpty()

    /**
     * False while a page is in flight, so the same cursor is never requested twice. A null cursor
     * after loading means the end.
     */
    val canLoadMore: Boolean
        get() = phase == LibraryPhase.LOADED && nextCursor != null && !loadingMore
}
