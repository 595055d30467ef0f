package com.dalvitro.evorag.search

import com.dalvitro.evorag.auth.ApiAuthAction
import com.dalvitro.evorag.auth.ApiAuthPolicy
import com.dalvitro.evorag.auth.RefreshOutcome
import com.dalvitro.evorag.auth.isHttpsUrl

/** The bearer transport is injected so the contract stays testable with a fake.
 *
 * [refreshToken] is invoked once on a 401 for silent session renewal when
 * no [refreshClassified] is wired (default no-op = a 401 is returned as-is).
 *
 * [refreshClassified] is the outcome-classifying variant. When supplied it
 * OVERRIDES [refreshToken] so the renewal result is known: REFRESHED → one
 * replay; REJECTED → the 401 is returned; TRANSIENT → no replay, reported as a
 * network failure. Default null keeps the [refreshToken] behaviour.
 */
class HttpSearchApi(
    baseUrl: String,
    private val tokenProvider: () -> String?,
    private val transport: HttpTransport = UrlConnectionTransport,
    private val refreshToken: () -> Boolean = { false },
    private val refreshClassified: (() -> RefreshOutcome)? = null,
) : SearchApi {
    // Normalize once; a non-HTTPS base is never used (every call then fails as
    // NOT_CONFIGURED).
    private val base = baseUrl.trim().trimEnd('/').takeIf(::isHttpsUrl)

    override fun search(query: String, limit: Int, cursor: String?, mode: String?): ApiResult<SearchResponse> {
        // A missing or non-HTTPS base fails before any request is made.
        val b = base ?: return ApiResult.Failure(FailureKind.NOT_CONFIGURED)
        val r = call(Requests.searchUrl(b, query, limit, cursor, mode)) ?: return ApiResult.Failure(FailureKind.NETWORK)
        return SearchParser.parseSearch(r.body, r.status)
    }

    override fun me(): ApiResult<Unit> {
        val b = base ?: return ApiResult.Failure(FailureKind.NOT_CONFIGURED)
        val r = call("$b/api/me") ?: return ApiResult.Failure(FailureKind.NETWORK)
        return SearchParser.parseMe(r.body, r.status)
    }

    override fun meInfo(): ApiResult<MeInfo> {
        val b = base ?: return ApiResult.Failure(FailureKind.NOT_CONFIGURED)
        // Same endpoint as me(); only the parser differs, so this one yields the profile fields.
        val r = call("$b/api/me") ?: return ApiResult.Failure(FailureKind.NETWORK)
        return SearchParser.parseMeInfo(r.body, r.status)
    }

    override fun ping(): Boolean {
        val b = base ?: return false
        // Unauthenticated. Any transport throw -> unreachable; only 2xx is OK.
        return try {
            // Goes straight to the transport, bypassing send(), so no token is attached and no
            // renewal runs.
            transport.get("$b/api/ping", mapOf("Accept" to "application/json")).status in 200..299
        } catch (e: Exception) {
            false
        }
    }

    override fun upload(
        title: String, fileName: String, bytes: ByteArray, onProgress: (Long, Long) -> Unit,
    ): ApiResult<UploadOutcome> {
        val b = base ?: return ApiResult.Failure(FailureKind.NOT_CONFIGURED)
        // Boundary and body are built once, so a replay after renewal re-sends the same bytes with
        // the same boundary.
        val boundary = Multipart.newBoundary()
        val body = Multipart.build(boundary, title, fileName, bytes)
        // Any transport throw is contained by send() and reported as NETWORK.
        val r = send { auth ->
            transport.postStreaming(
                "$b/api/documents", auth + ("Content-Type" to "multipart/form-data; boundary=$boundary"),
                body, onProgress,
            )
        } ?: return ApiResult.Failure(FailureKind.NETWORK)
        return SearchParser.parseUpload(r.body, r.status)
    }

    override fun listDocuments(limit: Int, cursor: String?): ApiResult<DocumentPage> {
        val b = base ?: return ApiResult.Failure(FailureKind.NOT_CONFIGURED)
        val r = call(Requests.documentsUrl(b, limit, cursor)) ?: return ApiResult.Failure(FailureKind.NETWORK)
        return SearchParser.parseDocuments(r.body, r.status)
    }

    override fun deleteDocument(documentId: String): ApiResult<Unit> {
        val b = base ?: return ApiResult.Failure(FailureKind.NOT_CONFIGURED)
        // A blank id fails as BAD_REQUEST before any request is sent.
        if (documentId.isBlank()) return ApiResult.Failure(FailureKind.BAD_REQUEST)
        val url = Requests.documentUrl(b, documentId)
        val r = send { auth -> transport.delete(url, auth) } ?: return ApiResult.Failure(FailureKind.NETWORK)
        return SearchParser.parseDelete(r.body, r.status)
    }

    // Every GET shares send(), and so the same auth headers and renewal handling.
    private fun call(url: String): HttpReply? = send { auth -> transport.get(url, auth) }

    /** Build headers from the live token each attempt; on a 401 with a wired
     * classified refresh, act on the outcome — one replay only on REFRESHED,
     * the 401 returned on REJECTED, and null on TRANSIENT.
     *
     * The replay decision is owned by [ApiAuthPolicy]; this method only supplies
     * the live token, executes the attempt and calls the injected renewal.
     *
     * Without [refreshClassified], the [refreshToken] Boolean contract holds
     * (default no-op ⇒ a 401 is returned as-is). Any exception thrown by the
     * request yields null (reported by callers as NETWORK). */
    private fun send(request: (Map<String, String>) -> HttpReply): HttpReply? {
        // A fresh policy per send, so the replay allowance never carries over from one request to
        // the next.
        val policy = ApiAuthPolicy() // owns the one-replay invariant across the renewal edge
        while (true) {
            // Rebuilt on every pass so a replay after renewal carries the new token; a null or
            // blank token sends no Authorization header at all.
            val auth = buildMap {
                put("Accept", "application/json")
                tokenProvider()?.takeIf { it.isNotBlank() }?.let { put("Authorization", "Bearer $it") }
            }
            // Any throw from the request ends the attempt with null, which every caller maps to
            // NETWORK.
            val r = try {
                request(auth)
            } catch (e: Exception) {
                return null
            }

            when (policy.onResponse(r.status)) {
                ApiAuthAction.RELOGIN_ONCE -> {} // replay below; the policy allows it once
                else -> return r // pass through (incl. a 401 on the post-refresh replay)
            }

            val classified = refreshClassified
            if (classified != null) {
                // A classified renewal that throws counts as TRANSIENT, so it never leads to a
                // replay.
                val outcome = try {
                    classified()
                } catch (e: Exception) {
                    RefreshOutcome.TRANSIENT
                }
                when (outcome) {
                    RefreshOutcome.REFRESHED -> continue // renewed → one replay
                    RefreshOutcome.REJECTED -> return r  // confirmed dead session → the 401 is returned
                    RefreshOutcome.TRANSIENT -> return null // no credential → no replay → NETWORK
                }
            }

            // Without a classified renewal, a throwing refreshToken counts as refused; true loops
            // back for the single replay the policy allows.
            val renewed = try {
                refreshToken()
            } catch (e: Exception) {
                false
            }
            if (!renewed) return r // no refresh / renewal refused: the original 401 is returned.
        }
    }
}
