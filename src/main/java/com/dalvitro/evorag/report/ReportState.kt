package com.dalvitro.evorag.report

/**
 * 上报页 UI 状态。
 */
data class ReportState(
    val kind: ReportKind = ReportKind.BUG,
    val title: String = "",
    val body: String = "",
    val phase: ReportPhase = ReportPhase.EDITING,
    val result: ReportResult? = null,
    val dedupKey: String = "",
    /** 已附加的图片，最多 3 张。 */
    val images: List<ReportImage> = emptyList(),
    /** 附加图片相关的提示，null = 无。 */
    val notice: AttachNotice? = null,
) {
    /** 能提交的前提。 */
    val canSend: Boolean
        get() = phase != ReportPhase.SENDING &&
            phase != ReportPhase.SENT &&
            ReportClient.validTitle(title) &&
            ReportClient.validBody(body)

    /** 还能再附加一张图（未在提交/已提交，且没满 3 张）。 */
    val canAttach: Boolean
        get() = phase != ReportPhase.SENDING &&
            phase != ReportPhase.SENT &&
            images.size < ReportAttach.MAX_IMAGES

    /** 不输出标题、正文与 dedupKey，图片只给数量。 */
    override fun toString(): String =
        "ReportState(kind=$kind, phase=$phase, result=$result, images=${images.size})"
}
