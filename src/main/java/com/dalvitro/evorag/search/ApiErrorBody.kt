package com.dalvitro.evorag.search

import kotlinx.serialization.Serializable

/**
 * 错误体 `{"error":"<机器码>","message":"<说明>"}`。
 */
@Serializable
data class ApiErrorBody(
    val error: String? = null,
    val message: String? = null,
)
