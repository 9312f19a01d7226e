package com.solviria.app.core.polling

/**
 * 轮询结果类型
 *
 * @param T 数据类型（完成状态时携带数据）
 */
sealed class PollingResult<out T> {
    /**
     * 轮询完成
     * @param data 轮询返回的数据
     * @param nextInterval 下次轮询间隔（可选）
     */
    data class Success<T>(val data: T, val nextInterval: Long? = null) : PollingResult<T>()

    /**
     * 轮询失败 - 不可重试的错误
     * @param message 错误信息
     */
    data class FatalError(val message: String) : PollingResult<Nothing>()

    /**
     * 轮询失败 - 可重试的错误
     * @param message 错误信息
     */
    data class RetryableError(val message: String) : PollingResult<Nothing>()
}
