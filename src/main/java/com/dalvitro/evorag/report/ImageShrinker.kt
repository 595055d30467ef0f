package com.dalvitro.evorag.report

/**
 * Downscales an oversized, already type-validated image toward the per-image
 * budget. Returns null when it cannot produce a result within budget.
 */
interface ImageShrinker {
    /**
     * May throw; ReportAttach.prepare treats a throw the same as null.
     */
    fun shrink(bytes: ByteArray): ByteArray?
}
