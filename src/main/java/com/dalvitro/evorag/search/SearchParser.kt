package com.dalvitro.evorag.search

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Prevadza odpovede servera (telo a stav) na [ApiResult]; zly stav alebo
 * neplatny JSON dava [ApiResult.Failure].
 */
object SearchParser {

    // Nezname polia v JSON sa ignoruju.
    private val json = Json { ignoreUnknownKeys = true }

    fun parseSearch(body: String, status: Int): ApiResult<SearchResponse> {
        // Non-2xx returns here, so only 2xx bodies reach the decoder.
        failureFor(body, status)?.let { return it }
        return try {
            ApiResult.Ok(json.decodeFromString<SearchResponse>(body))
        } catch (_: Exception) {
            // Any decode failure maps to BAD_RESPONSE with no code.
            ApiResult.Failure(FailureKind.BAD_RESPONSE)
        }
    }

    fun parseDocuments(body: String, status: Int): ApiResult<DocumentPage> {
        failureFor(body, status)?.let { return it }
        return try {
            val page = json.decodeFromString<DocumentPage>(body)
            // Dokumenty bez id sa vynechaju.
            val kept = page.documents.filter { it.documentId.isNotBlank() }
            // Fields of the page other than documents stay as decoded.
            ApiResult.Ok(page.copy(documents = kept))
        } catch (_: Exception) {
            ApiResult.Failure(FailureKind.BAD_RESPONSE)
        }
    }

    /** 404 (uz zmazane) sa berie ako uspech, nie chyba. */
    fun parseDelete(body: String, status: Int): ApiResult<Unit> {
        // Checked before failureFor, which would otherwise map 404 to BAD_REQUEST.
        if (status == 404) return ApiResult.Ok(Unit)
        failureFor(body, status)?.let { return it }
        return ApiResult.Ok(Unit)
    }

    fun parseMe(body: String, status: Int): ApiResult<Unit> {
        failureFor(body, status)?.let { return it }
        return ApiResult.Ok(Unit)
    }

    fun parseMeInfo(body: String, status: Int): ApiResult<MeInfo> {
        failureFor(body, status)?.let { return it }
        return try {
            val raw = json.decodeFromString<MeInfo>(body)
            // Blank strings become null and blank groups are dropped: groups [" ops ", " "] become
            // ["ops"].
            ApiResult.Ok(
                raw.copy(
                    displayName = raw.displayName?.trim()?.takeIf { s -> s.isNotEmpty() },
                    username = raw.username?.trim()?.takeIf { s -> s.isNotEmpty() },
                    email = raw.email?.trim()?.takeIf { s -> s.isNotEmpty() },
                    groups = raw.groups.map { g -> g.trim() }.filter { g -> g.isNotEmpty() },
                ),
            )
        } catch (_: Exception) {
            ApiResult.Failure(FailureKind.BAD_RESPONSE)
        }
    }

    fun parseUpload(body: String, status: Int): ApiResult<UploadOutcome> {
        // Kazdy stav 2xx je uspech; priznak nesie, ci server vratil 201.
        if (status in 200..299) return ApiResult.Ok(UploadOutcome(status == 201))
        val failure = failureFor(body, status) ?: return ApiResult.Failure(FailureKind.BAD_RESPONSE)
        // Sprava servera sa pouzije len ak nie je prazdna a ma najviac 300 znakov.
        val serverMessage = try {
            json.decodeFromString<ApiErrorBody>(body).message
                ?.takeIf { it.isNotBlank() && it.length <= 300 }
        } catch (_: Exception) { null }
        // Kind and code from failureFor are kept; only the message is set.
        return failure.copy(message = serverMessage)
    }

    private fun failureFor(body: String, status: Int): ApiResult.Failure? {
        if (status in 200..299) return null
        // Kod chyby zo servera sa berie len ak ma najviac 64 znakov.
        val code = try {
            // A non-JSON error body only drops the code; the kind still comes from the status.
            json.decodeFromString<ApiErrorBody>(body).error?.takeIf { it.length <= 64 }
        } catch (_: Exception) { null }
        // The specific codes must stay above 400..499 because the first matching branch wins; 1xx
        // and 3xx fall to BAD_RESPONSE.
        val kind = when (status) {
            401 -> FailureKind.UNAUTHORIZED
            403 -> FailureKind.FORBIDDEN
            429 -> FailureKind.RATE_LIMITED
            in 400..499 -> FailureKind.BAD_REQUEST
            in 500..Int.MAX_VALUE -> FailureKind.SERVER
            else -> FailureKind.BAD_RESPONSE
        }
        return ApiResult.Failure(kind, code)
    }
}
