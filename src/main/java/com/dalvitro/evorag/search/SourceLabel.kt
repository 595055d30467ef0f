package com.dalvitro.evorag.search

/** Kapitel und Seite eines Treffers; leere Überschriften zählen nicht. */
object SourceLabel {
    /**
     * A whitespace-only heading becomes null; the page is passed through unchanged.
     */
    fun of(hit: SearchHit): SourceParts =
        SourceParts(
            heading = hit.heading?.takeIf { it.isNotBlank() },
            page = hit.page,
        )
}
