package com.dalvitro.evorag.library

import com.dalvitro.evorag.search.ApiResult
import com.dalvitro.evorag.search.DocumentPage

/** The library's pure state transition functions. */
object LibraryReducer {

    /** Moves the state to Loading with a fresh state; no-op while already loading. */
    fun start(state: LibraryState): LibraryState =
        if (state.phase == LibraryPhase.LOADING) state
        else LibraryState(phase = LibraryPhase.LOADING)

    /**
     * Seals a full reload: Loaded replaces the list, deduplicated by document_id; Failed
     * empties both list and continuation cursor.
     */
    fun finished(state: LibraryState, result: ApiResult<DocumentPage>): LibraryState =
        when (result) {
            is ApiResult.Ok -> state.copy(
                phase = LibraryPhase.LOADED,
                // First occurrence wins.
                items = result.value.documents.distinctBy { it.documentId },
                nextCursor = result.value.nextCursor,
                error = null,
            )
            // The list is not kept on failure.
            is ApiResult.Failure -> state.copy(
                phase = LibraryPhase.FAILED,
                items = emptyList(),
                nextCursor = null,
                error = result.kind,
            )
        }

    /** Starts loading the next page; no-op when more cannot be loaded. */
    fun startMore(state: LibraryState): LibraryState =
        if (!state.canLoadMore) state else state.copy(loadingMore = true, error = null)

    /**
     * Seals a continuation page: appends it, deduplicated by document_id, and replaces the
     * cursor. A failure stays in [LibraryState.error] without changing the phase.
     */
    fun finishedMore(state: LibraryState, result: ApiResult<DocumentPage>): LibraryState =
        when (result) {
            is ApiResult.Ok -> state.copy(
                items = (state.items + result.value.documents).distinctBy { it.documentId },
                nextCursor = result.value.nextCursor,
                loadingMore = false,
                error = null,
            )
            is ApiResult.Failure -> state.copy(loadingMore = false, error = result.kind)
        }

    /**
     * Opens the confirmation dialog for [documentId] -- no-op for an id that is not in the list
     * or while a delete is already running.
     */
    fun askDelete(state: LibraryState, documentId: String): LibraryState {
        // Only one delete runs at a time, so the dialog cannot open while a delete is in flight.
        if (state.deletingId != null) return state
        // An id not in the current list, for example one dropped by a reload, is ignored.
        val item = state.items.firstOrNull { it.documentId == documentId } ?: return state
        // Opening the dialog clears any earlier delete error so it is not shown alongside the new
        // prompt.
        return state.copy(pendingDelete = item, deleteError = null)
    }

    /** Closes the confirmation dialog without deleting. */
    fun cancelDelete(state: LibraryState): LibraryState = state.copy(pendingDelete = null)

    /**
     * Commits the confirmed delete: the pending document becomes the delete target, the
     * dialog closes. No-op without an open dialog or while a delete is running.
     */
    fun confirmDelete(state: LibraryState): LibraryState {
        // With no open dialog there is nothing to commit.
        val pending = state.pendingDelete ?: return state
        if (state.deletingId != null) return state
        // The document stays in the list until deleted() receives Ok. deletingId alone marks it as
        // in flight.
        return state.copy(pendingDelete = null, deletingId = pending.documentId, deleteError = null)
    }

    /**
     * Seals a delete: Ok removes the document from the list; a failure is stored in
     * [LibraryState.deleteError]. No-op when no delete is running.
     */
    fun deleted(state: LibraryState, result: ApiResult<Unit>): LibraryState {
        // A result that arrives while deletingId is null is dropped and does not touch the list.
        val deletingId = state.deletingId ?: return state
        // A failure leaves the item in the list. Only Ok removes it, matching every entry with
        // that id.
        return when (result) {
            is ApiResult.Ok -> state.copy(
                items = state.items.filterNot { it.documentId == deletingId },
                deletingId = null,
                deleteError = null,
            )
            is ApiResult.Failure -> state.copy(deletingId = null, deleteError = result.kind)
        }
    }
}
