package com.dalvitro.evorag.library

import com.dalvitro.evorag.search.ApiResult
import com.dalvitro.evorag.search.DocumentItem
import com.dalvitro.evorag.search.DocumentPage
import com.dalvitro.evorag.search.FailureKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class LibraryReducerTest {
    private fun doc(id: String, title: String = id) = DocumentItem(documentId = id, title = title)
    private fun titles(s: LibraryState) = s.items.map { it.title }
    private val loaded = LibraryState(LibraryPhase.LOADED, listOf(doc("a"), doc("b")), nextCursor = "2")

    @Test
    fun reloadReplacesDeduplicatedAndAFailureEmptiesTheList() {
        val loading = LibraryReducer.start(loaded.copy(error = FailureKind.SERVER))
        assertEquals(LibraryState(LibraryPhase.LOADING), loading)
        assertSame(loading, LibraryReducer.start(loading))
        val ok = LibraryReducer.finished(loading, ApiResult.Ok(DocumentPage(listOf(doc("x", "first"), doc("y"), doc("x", "again")), "9")))
        assertEquals(LibraryState(LibraryPhase.LOADED, listOf(doc("x", "first"), doc("y")), "9"), ok)
        val failed = LibraryReducer.finished(loaded, ApiResult.Failure(FailureKind.NETWORK))
        assertEquals(LibraryState(LibraryPhase.FAILED, error = FailureKind.NETWORK), failed)
    }

    @Test
    fun loadMoreAppendsOnceAndAFailureKeepsThePhase() {
        val more = LibraryReducer.startMore(loaded.copy(error = FailureKind.SERVER))
        assertEquals(loaded.copy(loadingMore = true), more)
        assertSame(more, LibraryReducer.startMore(more)) // already in flight
        val end = loaded.copy(nextCursor = null)
        assertSame(end, LibraryReducer.startMore(end))
        val ok = LibraryReducer.finishedMore(more, ApiResult.Ok(DocumentPage(listOf(doc("b", "dup"), doc("c")))))
        assertEquals(loaded.copy(items = listOf(doc("a"), doc("b"), doc("c")), nextCursor = null), ok)
        assertEquals(loaded.copy(error = FailureKind.NETWORK), LibraryReducer.finishedMore(more, ApiResult.Failure(FailureKind.NETWORK)))
    }

    @Test
    fun deleteAsksConfirmsAndRemovesOnlyOnSuccess() {
        assertSame(loaded, LibraryReducer.askDelete(loaded, "zzz"))
        val asked = LibraryReducer.askDelete(loaded.copy(deleteError = FailureKind.SERVER), "a")
        assertEquals(loaded.copy(pendingDelete = doc("a")), asked)
        assertEquals(loaded, LibraryReducer.cancelDelete(asked))
        assertSame(loaded, LibraryReducer.confirmDelete(loaded))
        val deleting = LibraryReducer.confirmDelete(asked)
        assertEquals(loaded.copy(deletingId = "a"), deleting)
        assertSame(deleting, LibraryReducer.askDelete(deleting, "b")) // one delete at a time
        assertEquals(loaded.copy(items = listOf(doc("b"))), LibraryReducer.deleted(deleting, ApiResult.Ok(Unit)))
        val refused = LibraryReducer.deleted(deleting, ApiResult.Failure(FailureKind.FORBIDDEN))
        assertEquals(loaded.copy(deleteError = FailureKind.FORBIDDEN), refused)
        assertSame(loaded, LibraryReducer.deleted(loaded, ApiResult.Ok(Unit))) // no delete running
    }
}
