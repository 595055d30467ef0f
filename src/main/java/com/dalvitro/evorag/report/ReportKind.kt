package com.dalvitro.evorag.report

/**
 * Which side of the form a report takes; [wire] is the value sent to the hub.
 */
enum class ReportKind(val wire: String) {
    /**
     * Changing a wire string changes what the hub receives.
     */
    BUG("bug"),
    IMPROVEMENT("improvement"),
}
