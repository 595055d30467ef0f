/*
 * Checks how SearchParser turns a body and status into an ApiResult. Status ranges select a
 * FailureKind carrying the server's error code and message. Bodies decode leniently, ignoring
 * unknown fields and dropping blank values, and delete and upload have their own status rules.
 */
package com.dalvitro.evorag.search

import org.junit.Assert.assertEquals
import org.junit.Test

class SearchParserTest {
    private fun failure(kind: FailureKind, code: String? = null, message: String? = null) = ApiResult.Failure(kind, code, message)

    @Test
    fun statusMapsToTheFailureKindWithTheServersCode() {
        // 404 joins 400 as BAD_REQUEST, 5xx is SERVER, and a 3xx or 1xx status is BAD_RESPONSE.
        val kinds = mapOf(
            401 to FailureKind.UNAUTHORIZED, 403 to FailureKind.FORBIDDEN, 429 to FailureKind.RATE_LIMITED,
            400 to FailureKind.BAD_REQUEST, 404 to FailureKind.BAD_REQUEST, 500 to FailureKind.SERVER,
            503 to FailureKind.SERVER, 302 to FailureKind.BAD_RESPONSE, 101 to FailureKind.BAD_RESPONSE,
        )
        for ((status, kind) in kinds) assertEquals("$status", failure(kind, "boom"), SearchParser.parseMe("""{"error":"boom"}""", status))
        // A non-JSON error body is still classified by its status, only without a code.
        assertEquals(failure(FailureKind.SERVER), SearchParser.parseSearch("<html>oops</html>", 502))
        // A 65-character error code is dropped, while the kind still follows the status.
        assertEquals(failure(FailureKind.FORBIDDEN), SearchParser.parseMe("""{"error":"${"x".repeat(65)}"}""", 403))
        // An empty 204 body is a success.
        assertEquals(ApiResult.Ok(Unit), SearchParser.parseMe("", 204))
    }

    @Test
    fun bodiesDecodeLenientlyAndBadJsonIsABadResponse() {
        val search = SearchParser.parseSearch(
            """{"hits":[{"documentId":"d","documentTitle":"Pond","text":"heron","heading":"Birds","page":2,"x":1}],
               "coverage":{"truncated":true,"evidenceCount":20,"nextCursor":"20"}}""",
            200,
        )
        // The unknown field x is ignored, and the missing third field takes its default, 0.
        val hit = SearchHit("d", "Pond", 0, "heron", "Birds", 2)
        assertEquals(ApiResult.Ok(SearchResponse(listOf(hit), Coverage(true, 20, nextCursor = "20"))), search)
        assertEquals(failure(FailureKind.BAD_RESPONSE), SearchParser.parseSearch("not json", 200))
        // A JSON array where an object is expected is BAD_RESPONSE.
        assertEquals(failure(FailureKind.BAD_RESPONSE), SearchParser.parseDocuments("[]", 200))
        val docs = SearchParser.parseDocuments(
            """{"documents":[{"documentId":"a"},{"title":"no id"},{"documentId":" "}],"nextCursor":"7"}""", 200,
        )
        // Entries without an id, or with a blank one, are dropped from the page.
        assertEquals(ApiResult.Ok(DocumentPage(listOf(DocumentItem("a")), "7")), docs)
        val me = SearchParser.parseMeInfo("""{"displayName":"  ","username":" al ","groups":[" ops "," "]}""", 200)
        // Values are trimmed, a blank name becomes null, and blank groups are removed.
        assertEquals(ApiResult.Ok(MeInfo(null, "al", null, listOf("ops"))), me)
    }

    @Test
    fun deleteAndUploadHaveTheirOwnStatusRules() {
        // Deleting a document that is already gone, a 404, counts as success.
        assertEquals(ApiResult.Ok(Unit), SearchParser.parseDelete("", 404))
        assertEquals(failure(FailureKind.FORBIDDEN), SearchParser.parseDelete("", 403))
        // 201 reports a newly created upload, while 200 with an empty body reports one not
        // created.
        assertEquals(ApiResult.Ok(UploadOutcome(true)), SearchParser.parseUpload("{}", 201))
        assertEquals(ApiResult.Ok(UploadOutcome(false)), SearchParser.parseUpload("", 200))
        val empty = """{"error":"empty_file","message":"the file is empty"}"""
        assertEquals(failure(FailureKind.BAD_REQUEST, "empty_file", "the file is empty"), SearchParser.parseUpload(empty, 400))
        val long = """{"error":"too_large","message":"${"m".repeat(301)}"}"""
        // A message over 300 characters is dropped while the code is kept.
        assertEquals(failure(FailureKind.BAD_REQUEST, "too_large"), SearchParser.parseUpload(long, 413))
    }
}
