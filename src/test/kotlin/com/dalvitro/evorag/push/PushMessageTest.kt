/*
 * Checks how a push data map becomes a document-processed message or null. The type must match,
 * the status must be one of the lowercase values, and the id must fit a length limit and a
 * character rule. Anything else is dropped.
 */
package com.dalvitro.evorag.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PushMessageTest {
    private fun parse(id: String?, status: String, type: String = "document_processed") =
        PushMessage.parse(listOfNotNull("type" to type, "status" to status, id?.let { "documentId" to it }).toMap())

    @Test
    fun aDocumentProcessedMessageIsReadWithItsIdAndStatus() {
        val indexed = parse("doc-1.a:B_2", "indexed")!!
        assertEquals("doc-1.a:B_2", indexed.documentId)
        assertEquals(DocumentStatus.INDEXED, indexed.status)
        // An id of exactly ID_MAX characters is still accepted.
        assertEquals(DocumentStatus.FAILED, parse("d".repeat(PushMessage.ID_MAX), "failed")!!.status)
        // Only a failure may come without a document id.
        assertEquals("", parse("", "failed")!!.documentId)
        assertNull(parse("", "indexed"))
    }

    @Test
    fun otherOrMalformedMessagesAreDropped() {
        assertNull(parse("doc-1", "indexed", type = "update"))
        // Status matching is case-sensitive: "INDEXED" is dropped.
        assertNull(parse("doc-1", "INDEXED"))
        assertNull(parse("doc 1", "indexed"))
        assertNull(parse("d".repeat(PushMessage.ID_MAX + 1), "indexed"))
        // A failure may have an empty id but not a missing key, so the key must be present even
        // then.
        assertNull(parse(null, "failed"))
    }
}
