package com.dalvitro.evorag.report

/**
 * One attached image. `toString` leaves out [base64] so the encoded image
 * never ends up in a log line.
 */
class ReportImage(
    /** Display name only, never sent. */
    val name: String,
    val mimeType: String,
    val base64: String,
) {
    /**
     * Leaves out the name as well.
     */
    override fun toString(): String = "ReportImage($mimeType)"
}
