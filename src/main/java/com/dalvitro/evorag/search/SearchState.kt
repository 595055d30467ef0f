package com.dalvitro.evorag.search

/** Gesamter Zustand der Such-Seite. Immutable, von [SearchReducer] erzeugt. */
data class SearchState(
    val query: String = "",
    val phase: Phase = Phase.IDLE,
    val hits: List<SearchHit> = emptyList(),
    val coverage: Coverage? = null,
    val failure: FailureKind? = null,
) {
    /** Deckungs-Hinweis; ohne Deckungsangabe gibt es keinen. */
    val notice: CoverageNotice? get() = coverage?.let(CoverageNotices::of)

    /** Eine nächste Seite gibt es nur nach einem geladenen Ergebnis mit Cursor. */
    val canLoadMore: Boolean get() = phase == Phase.LOADED && coverage?.nextCursor != null

    /** „Keine Treffer" ist ein echtes Ergebnis, kein Fehler. */
    val isEmptyResult: Boolean get() = phase == Phase.LOADED && hits.isEmpty()
}
