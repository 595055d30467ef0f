/*
 * Checks the URL builders. Trailing slashes on the base are dropped, and query, cursor and ids are
 * percent-encoded with space as %20. Limits below 1 are raised to 1, and an empty or null cursor
 * or mode is left out.
 */
package com.dalvitro.evorag.search

import org.junit.Assert.assertEquals
import org.junit.Test

class RequestsTest {
    @Test
    fun searchUrlEncodesTheQueryAndOmitsEmptyOptions() {
        assertEquals(
            "https://h.example/api/search?q=heron%20%26%20pond%2B%C3%A9&limit=20",
            Requests.searchUrl("https://h.example/", "heron & pond+é", 20, null, null),
        )
        // A limit of 0 becomes 1, both trailing slashes are dropped, and "/" and "=" in the cursor
        // are encoded.
        assertEquals(
            "https://h.example/api/search?q=x&limit=1&cursor=a%2Fb%3D&mode=hybrid",
            Requests.searchUrl("https://h.example//", "x", 0, "a/b=", "hybrid"),
        )
        assertEquals("https://h.example/api/search?q=x&limit=5", Requests.searchUrl("https://h.example", "x", 5, "", ""))
    }

    @Test
    fun documentUrlsCarryTheCursorAndAnEncodedId() {
        assertEquals("https://h.example/api/documents?limit=20", Requests.documentsUrl("https://h.example/", 20, ""))
        // A negative limit is raised to 1 as well.
        assertEquals("https://h.example/api/documents?limit=1&cursor=12", Requests.documentsUrl("https://h.example", -3, "12"))
        // The document id is encoded as one path segment, so its slash becomes %2F.
        assertEquals("https://h.example/api/documents/doc%2F1%20a", Requests.documentUrl("https://h.example/", "doc/1 a"))
    }
}
