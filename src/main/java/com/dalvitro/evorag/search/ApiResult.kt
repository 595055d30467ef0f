package com.dalvitro.evorag.search

/**
 * 一次API调用的结果：成功带数据，失败带分类与机器码（[ApiResult.Failure.code]）。
 */
sealed interface ApiResult<out T> {
    /**
     * Failure is ApiResult<Nothing>, so via out T it fits any ApiResult<T>.
     */
    data class Ok<T>(val value: T) : ApiResult<T>

    /**
     * @param kind 客户端可行动的分类。
     * @param code 机器码原文，可为 null。
     * @param message 服务端的说明，可为 null。
     */
    data class Failure(
        val kind: FailureKind,
        val code: String? = null,
        val message: String? = null,
    ) : ApiResult<Nothing>
}
