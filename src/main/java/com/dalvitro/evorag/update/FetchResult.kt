/*
 * Outcome of a small fetch: body bytes, or a not-found marker.
 */
package com.dalvitro.evorag.update

sealed interface FetchResult {
    class Ok(val bytes: ByteArray) : FetchResult
    data object NotFound : FetchResult
}
