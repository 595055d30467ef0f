/*
 * Lists the possible outcomes of a report submission, stored in ReportState's nullable result.
 */
package com.dalvitro.evorag.report

/** 上报结果。 */
enum class ReportResult {
    SENT,

    NEED_LOGIN,

    FORBIDDEN,

    RATE_LIMITED,

    REJECTED,

    UNAVAILABLE,
}
