package com.dalvitro.evorag.search

/** Größte erlaubte Upload-Größe in Bytes (20 MiB). */
object UploadLimits {
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, which fits in an Int.
     */
    const val MAX_BYTES: Int = 20 * 1024 * 1024
}
