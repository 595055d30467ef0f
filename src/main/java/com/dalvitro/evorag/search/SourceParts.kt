package com.dalvitro.evorag.search

/** Kapitel und Seite als strukturiertes Spiegelbild der Trefferquelle. */
data class SourceParts(val heading: String?, val page: Int?) {
    /**
     * True only when neither a heading nor a page is known.
     */
    val isEmpty: Boolean get() = heading == null && page == null
}
