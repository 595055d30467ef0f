package com.dalvitro.evorag.report

/**
 * 标题自动摘要：正文首个非空行，[MAX] 字截断，原样大小写。
 */
object ReportTitle {
    /**
     * Length cap in characters; text cut here is trimmed again, dropping trailing spaces.
     */
    const val MAX = 80

    /** @return 首个非空行（trim 后）截断到 [MAX] 字；全空返回空串。 */
    fun derive(body: String): String =
        body.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
            .take(MAX)
            .trim()
}
