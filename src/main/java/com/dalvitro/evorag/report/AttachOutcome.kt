package com.dalvitro.evorag.report

/** Result of handling one picked screenshot: ready to attach (downscaled if
 * needed) or rejected with a notice. */
sealed interface AttachOutcome {
    /**
     * Ready holds one image; the count limit is checked separately in ReportAttach.valid.
     */
    class Ready(val image: ReportImage) : AttachOutcome
    class Rejected(val notice: AttachNotice) : AttachOutcome
}
