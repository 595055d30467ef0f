package com.dalvitro.evorag.search

/**
 * The server-calling boundary: every server call goes through this one
 * injected interface.
 */
interface SearchApi {

    /** Readiness probe; true unless an implementation overrides it. */
    fun ping(): Boolean = true

    /** Readiness probe against the server's identity endpoint. */
    fun me(): ApiResult<Unit>

    /** Current role reported by the server; not configured by default. */
    fun meInfo(): ApiResult<MeInfo> = ApiResult.Failure(FailureKind.NOT_CONFIGURED)

    /**
     * Multipart upload of one document.
     *
     * @param onProgress called with bytes sent so far and the total;
     *   a no-op by default
     */
    fun upload(
        title: String,
        fileName: String,
        bytes: ByteArray,
        onProgress: (loaded: Long, total: Long) -> Unit = { _, _ -> },
    ): ApiResult<UploadOutcome>

    /**
     * Search request.
     *
     * @param cursor opaque continuation cursor from a previous
     *   [SearchResponse], echoed back verbatim; null for the first page.
     */
    fun search(
        query: String,
        limit: Int = DEFAULT_LIMIT,
        cursor: String? = null,
        mode: String? = null,
    ): ApiResult<SearchResponse>

    /** One page of the document listing. */
    fun listDocuments(
        limit: Int = DEFAULT_LIMIT,
        cursor: String? = null,
    ): ApiResult<DocumentPage>

    /** Deletes one document by id. */
    fun deleteDocument(documentId: String): ApiResult<Unit>

    companion object {
        /** Page size used when a caller doesn't specify one. */
        const val DEFAULT_LIMIT = 20
    }
}
