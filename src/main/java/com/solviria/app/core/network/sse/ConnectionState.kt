/*
 * Models each stage of an SSE connection as a sealed hierarchy. Because of this, a `when` used as
 * an expression over it must cover every case, as toString does below.
 */
package com.solviria.app.core.network.sse

/**
 * SSE 连接状态
 *
 * 定义了 SSE 连接可能的所有状态，包括空闲、连接中、已连接、已完成、错误等
 */
sealed class ConnectionState {
    /** 空闲 - 初始状态 */
    object Idle : ConnectionState()

    /** 正在建立连接 */
    object Connecting : ConnectionState()

    /** 连接已建立 */
    object Connected : ConnectionState()

    /** 重连中 - 携带当前重试次数 */
    data class Reconnecting(val retryCount: Int) : ConnectionState()

    /** 已完成 */
    object Completed : ConnectionState()

    /** 错误状态 - 包含异常信息 */
    data class Error(val throwable: Throwable?) : ConnectionState()

    /** 超时状态 */
    object Timeout : ConnectionState()

    /**
     * Gives the singleton states readable names in place of the default object text. An Error
     * whose throwable, or that throwable's message, is null prints as "Error: Unknown error".
     */
    override fun toString(): String = when (this) {
        is Idle -> "Idle"
        is Connecting -> "Connecting"
        is Connected -> "Connected"
        is Completed -> "Completed"
        is Error -> "Error: ${throwable?.message ?: "Unknown error"}"
        is Timeout -> "Timeout"
        is Reconnecting -> "Reconnecting (retryCount=$retryCount)"
    }
}
