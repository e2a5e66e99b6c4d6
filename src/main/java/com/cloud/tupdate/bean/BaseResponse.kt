/*
 * Generic envelope that pairs a payload with a code and a message; the code defaults to -1.
 */
package com.cloud.tupdate.bean

data class BaseResponse<T>(
    val code: Int = -1, // 错误码，默认为 -1
    val message: String? = null, // 响应消息
    val data: T? = null // 实际数据模型
)
