/*
 * Checks the pure state transitions of SearchReducer on SearchState: start begins a query,
 * startMore asks for the next page, and finished and finishedMore fold an ApiResult into the
 * state. Each test starts from one loaded state that holds a single hit and a truncated coverage
 * with cursor "1", so that state can still be continued. When the reducer returns the very same
 * instance (assertSame), it has ignored the input.
 */
package com.dalvitro.evorag.search

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SearchReducerTest {
    private fun hit(text: String) = SearchHit(text = text)
    private val loaded = SearchState("otter", Phase.LOADED, listOf(hit("a")), Coverage(truncated = true, nextCursor = "1"))

    @Test
    fun startIgnoresBlankQueriesAndOtherwiseStartsFresh() {
        // A query of only whitespace returns the same instance. A real query is trimmed and starts
        // LOADING, with hits, coverage and failure back at their defaults.
        assertSame(loaded, SearchReducer.start(loaded, " \t "))
        assertEquals(SearchState(query = "heron pond", phase = Phase.LOADING), SearchReducer.start(loaded, "  heron pond \n"))
    }

    @Test
    fun moreStartsOnlyFromALoadedResultWithACursor() {
        // Starting more clears a prior failure but keeps the hits and coverage. From a LOADING
        // state, or from a coverage without a cursor, the same instance comes back.
        val more = SearchReducer.startMore(loaded.copy(failure = FailureKind.NETWORK))
        assertEquals(loaded.copy(phase = Phase.LOADING), more)
        assertSame(more, SearchReducer.startMore(more)) // already loading
        val end = loaded.copy(coverage = Coverage())
        assertSame(end, SearchReducer.startMore(end))
    }

    @Test
    fun firstPageReplacesAndItsFailureClears() {
        val loading = loaded.copy(phase = Phase.LOADING)
        val page = SearchResponse(listOf(hit("b")), Coverage(evidenceCount = 1))
        assertEquals(loaded.copy(hits = page.hits, coverage = page.coverage), SearchReducer.finished(loading, ApiResult.Ok(page)))
        assertEquals(
            SearchState("otter", Phase.FAILED, failure = FailureKind.SERVER),
            SearchReducer.finished(loading, ApiResult.Failure(FailureKind.SERVER)),
        )
    }

    @Test
    fun morePageAppendsAndItsFailureKeepsTheHits() {
        val loading = loaded.copy(phase = Phase.LOADING)
        val page = SearchResponse(listOf(hit("b")), Coverage(evidenceCount = 2))
        // The new hit is appended after "a" and the page's coverage replaces the old one. A
        // failure only records its kind, so canLoadMore stays true for a retry.
        val ok = SearchReducer.finishedMore(loading, ApiResult.Ok(page))
        assertEquals(loaded.copy(hits = listOf(hit("a"), hit("b")), coverage = page.coverage), ok)
        val failed = SearchReducer.finishedMore(loading, ApiResult.Failure(FailureKind.NETWORK))
        assertEquals(loaded.copy(failure = FailureKind.NETWORK), failed)
        assertEquals(true, failed.canLoadMore)
    }
}
