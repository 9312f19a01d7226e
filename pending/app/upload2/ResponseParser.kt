package app.upload2

import com.solviria.app.core.network.ApiResponse

/**
 * 优先读取 payload 字段，为空时回退到 data 字段。
 */
fun <T> ApiResponse<T>.extractPayload(): T? = payload ?: data
