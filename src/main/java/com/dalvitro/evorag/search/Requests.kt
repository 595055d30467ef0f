package com.dalvitro.evorag.search

import java.net.URLEncoder

/**
 * Pure request-URL construction.
 */
object Requests {

    /** `java.net.URLEncoder` in form mode, with `+` → `%20`. */
    private fun enc(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * The search request URL.
     *
     * @param base server root
     * @param query raw query text
     * @param limit page size; clamped to ≥ 1
     * @param cursor raw continuation cursor (URL-encoded here) or null
     *   for the first page; empty omits the parameter
     * @param mode optional search mode; null or empty omits the parameter
     */
    fun searchUrl(
        base: String,
        query: String,
        limit: Int,
        cursor: String?,
        mode: String?,
    ): String {
        val params = buildList {
            add("q" to query)
            add("limit" to limit.coerceAtLeast(1).toString())
            if (!cursor.isNullOrEmpty()) add("cursor" to cursor)
            if (!mode.isNullOrEmpty()) add("mode" to mode)
        }
        return base.trimEnd('/') + "/api/search?" +
            params.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
    }

    /**
     * The document listing request URL; an empty or null cursor omits
     * the parameter.
     */
    fun documentsUrl(base: String, limit: Int, cursor: String?): String {
        val params = buildList {
            add("limit" to limit.coerceAtLeast(1).toString())
            if (!cursor.isNullOrEmpty()) add("cursor" to cursor)
        }
        return base.trimEnd('/') + "/api/documents?" +
            params.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
    }

    fun documentUrl(base: String, documentId: String): String =
        base.trimEnd('/') + "/api/documents/" + enc(documentId)

}
