package com.dalvitro.evorag.search

import kotlinx.serialization.Serializable

/** Antwort der Suche: Treffer und Deckung. */
@Serializable
data class SearchResponse(
    val hits: List<SearchHit> = emptyList(),
    val coverage: Coverage = Coverage(),
)
