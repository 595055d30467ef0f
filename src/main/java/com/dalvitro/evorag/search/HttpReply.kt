package com.dalvitro.evorag.search

/**
 * Carries status and body as received; each parser reads them together.
 */
class HttpReply(val status: Int, val body: String) {
    // Status only — the body holds search results / records and must never be
    // echoed via string formatting.
    override fun toString() = "HttpReply(status=$status)"
}
