package com.dalvitro.evorag.update

import java.io.IOException

/**
 * The I/O an update check needs, behind one seam so [UpdateCheck] stays pure and testable.
 * Network problems throw [IOException].
 */
interface UpdateDeps {
    /** A small body: 200 → [FetchResult.Ok], 404 → [FetchResult.NotFound]; any other status throws. */
    @Throws(IOException::class)
    fun fetch(url: String): FetchResult

    /** Downloads [url] into the update cache and returns the file's path, or null when it failed. */
    @Throws(IOException::class)
    fun download(url: String): String?

    /** Lower-case hex SHA-256 of the file at [path]. */
    @Throws(IOException::class)
    fun sha256File(path: String): String

    /** Deletes the downloaded file at [path]. */
    fun remove(path: String)
}
