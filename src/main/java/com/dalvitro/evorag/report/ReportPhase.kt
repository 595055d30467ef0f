package com.dalvitro.evorag.report

enum class ReportPhase {
    /** The form is open and the user may change anything. */
    EDITING,

    /** A request is in flight; the form is frozen. */
    SENDING,

    /**
     * SENT blocks attaching and removing images; FAILED blocks nothing.
     */
    SENT,
    FAILED,
}
