/*
 * Turns each form event into a new ReportState by copying the given one. Edits, kind changes and
 * notices are ignored while phase is SENDING, and attaching or removing images is also refused
 * once SENT. start moves to SENDING only when canSend allows it, and finished then settles on SENT
 * or FAILED with the result.
 */
package com.dalvitro.evorag.report

/**
 * Drives the report form.
 *
 * Once a send is in flight the user can neither retype nor detach.
 */
object ReportReducer {
    fun open(dedupKey: String): ReportState = ReportState(dedupKey = dedupKey)

    /**
     * Unlike title and body, changing the kind keeps the result of the last send.
     */
    fun kind(state: ReportState, kind: ReportKind): ReportState =
        if (state.phase == ReportPhase.SENDING) state else state.copy(kind = kind)

    /**
     * Input is cut to TITLE_MAX characters instead of being refused, and the result of the last
     * send is cleared.
     */
    fun title(state: ReportState, value: String): ReportState =
        if (state.phase == ReportPhase.SENDING) state else state.copy(title = value.take(ReportClient.TITLE_MAX), result = null)

    fun body(state: ReportState, value: String): ReportState =
        if (state.phase == ReportPhase.SENDING) state else state.copy(body = value.take(ReportClient.BODY_MAX), result = null)

    /**
     * Edits the body and sets the title derived from it.
     */
    fun form(state: ReportState, value: String): ReportState = body(title(state, ReportTitle.derive(value)), value)

    /**
     * Applies the outcomes of the picked images in order; once three images
     * are attached, further ones give [AttachNotice.TOO_MANY].
     */
    fun attach(state: ReportState, outcomes: List<AttachOutcome>): ReportState {
        if (state.phase == ReportPhase.SENDING || state.phase == ReportPhase.SENT) return state
        var images = state.images
        var notice: AttachNotice? = null
        // Outcomes are applied in order and only the last notice survives: with one free slot,
        // [Ready, Ready, Rejected(n)] attaches one image, sets TOO_MANY, then replaces it with n.
        outcomes.forEach { outcome ->
            when (outcome) {
                is AttachOutcome.Ready -> if (images.size >= ReportAttach.MAX_IMAGES) {
                    notice = AttachNotice.TOO_MANY
                } else {
                    images = images + outcome.image
                }
                is AttachOutcome.Rejected -> notice = outcome.notice
            }
        }
        // When every outcome attached an image, notice is null here, which clears any earlier
        // notice.
        return state.copy(images = images, notice = notice)
    }

    fun notice(state: ReportState, notice: AttachNotice): ReportState =
        if (state.phase == ReportPhase.SENDING) state else state.copy(notice = notice)

    fun removeImage(state: ReportState, index: Int): ReportState {
        if (state.phase == ReportPhase.SENDING || state.phase == ReportPhase.SENT) return state
        // An index outside the list leaves the state unchanged, including its notice.
        if (index !in state.images.indices) return state
        return state.copy(images = state.images.filterIndexed { i, _ -> i != index }, notice = null)
    }

    fun start(state: ReportState): ReportState =
        if (state.canSend) state.copy(phase = ReportPhase.SENDING, result = null) else state

    fun finished(state: ReportState, result: ReportResult): ReportState {
        // A result that arrives while no send is in flight is dropped.
        if (state.phase != ReportPhase.SENDING) return state
        return if (result == ReportResult.SENT) {
            state.copy(phase = ReportPhase.SENT, result = result)
        } else {
            state.copy(phase = ReportPhase.FAILED, result = result)
        }
    }
}
