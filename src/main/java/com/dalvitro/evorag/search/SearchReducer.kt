package com.dalvitro.evorag.search

object SearchReducer {

    fun normalize(query: String): String = query.trim()

    fun start(state: SearchState, query: String): SearchState {
        val q = normalize(query)
        // A blank or whitespace-only query leaves the state untouched, so the previous result
        // stays visible.
        if (q.isEmpty()) return state
        // A new search starts from a fresh state that keeps only the trimmed query. Old hits,
        // coverage and failure are dropped.
        return SearchState(query = q, phase = Phase.LOADING)
    }

    /**
     * Ein „mehr laden" darf nur mit einem Cursor starten und nur
     * solange kein anderer Abruf läuft — so kann ein doppelter Tap keine
     * zweite Seite anfordern.
     */
    fun startMore(state: SearchState): SearchState =
        if (state.canLoadMore) state.copy(phase = Phase.LOADING, failure = null) else state

    /**
     * The first page replaces the hits. Unlike finishedMore, a failure here clears hits and
     * coverage.
     */
    fun finished(state: SearchState, result: ApiResult<SearchResponse>): SearchState =
        when (result) {
            is ApiResult.Ok -> state.copy(
                phase = Phase.LOADED,
                hits = result.value.hits,
                coverage = result.value.coverage,
                failure = null,
            )
            is ApiResult.Failure -> state.copy(
                phase = Phase.FAILED,
                hits = emptyList(),
                coverage = null,
                failure = result.kind,
            )
        }

    /** Neue Treffer werden hinten angehängt, die Deckung ersetzt die alte. */
    fun finishedMore(state: SearchState, result: ApiResult<SearchResponse>): SearchState =
        when (result) {
            is ApiResult.Ok -> state.copy(
                phase = Phase.LOADED,
                hits = state.hits + result.value.hits,
                coverage = result.value.coverage,
                failure = null,
            )
            // Die bereits gezeigten Treffer bleiben stehen; nur der Fehler wird sichtbar.
            is ApiResult.Failure -> state.copy(phase = Phase.LOADED, failure = result.kind)
        }
}
